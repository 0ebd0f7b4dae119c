/*
 * Runs the smile design workspace. It is a Swing panel with an image browser, export tasks, and an
 * image frame with tool buttons and four sliders. On top of a face photo it edits a teeth holder,
 * a smile area and an intra-oral photo. The object is constructed, then initModule supplies the
 * application and proxies, then createUI builds the panels. Button clicks go through
 * createButtonAction, which usually ends the controller being edited and then calls an on...
 * handler. Each handler works on the current Shell of m_Project: it creates or updates an
 * IControl, wraps it in an ImagePaint registered on the shared ImageControlHandler at a layer, and
 * attaches an IController for mouse editing through onEnableController. Images arrive through a
 * polling timer, are saved as annotations by SmileDesignDB, and are exported by painting every
 * registered painter over a copy of the view image.
 */
package renvitec.smiledesign;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.PanelFactory;

import renvitec.module.SmileDesignModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.ColorSelectionStripe;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;
import belsatec.ui.CloneBrushListener;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.IntraNavigatorState;
import evronia.iclient.IDentalRecordServices;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import javax.swing.JOptionPane;
import java.awt.geom.Rectangle2D;
import javax.swing.Icon;
import belsatec.ui.PseudoButtonPanel;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import vallanix.patient.CloudManagementTabPanel;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.typesg.ImageInfo;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import belsatec.imodule.IRxModule;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import renvitec.tools.ImagePaintTools;
import vallanix.res.ResResource;
import solmetra.iclient.IPatientModule;
import java.util.ArrayList;
import javax.swing.JTextField;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.ImgContext;
import solmetra.iclient.IFiles;
import java.awt.Color;
import java.awt.Component;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import renvitec.smiledesign.controls.Tooth;
import ralradex.tools.RxTimeTools;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import sellemex.types.CAnnotation;
import sellemex.types.CStudy;
import java.awt.Desktop;
import java.io.IOException;
import ralradex.tools.ExtJarLoader;
import sellemex.smiledesign.SmileDesignReportGenerator;

/**
 * Serves as both image overview listener and image load listener. Most overview callbacks near the
 * end of the class do nothing or return false, and imagesLoaded only logs.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener{

	/**
	 * Dialog owner for print, report and progress windows. initModule sets it to the same frame as
	 * m_Owner.
	 */
	JFrame m_MainFrame;
	protected JFrame m_Owner;
	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected ImageAdjustment m_ImageAdjustmentDlg;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;

	/**
	 * Root panel returned by getMainPanel. createUI fills it with the whole workspace, and its
	 * hide listener closes the dialogs that belong to it.
	 */
	private final JPanel m_Panel;
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;

	/**
	 * Holds the import task button. This panel is placed inside the image browser's own panel
	 * instead of the fade box, so the import button scrolls with the image list.
	 */
	private JPanel m_ImportTaskPanel;


	/**
	 * Image browser of the project. It gets a new project through setProject whenever m_Project is
	 * replaced, and updateImageBrowserUI refreshes it.
	 */
	SmileDesignImageList m_ProjectImageBrowser;

	/**
	 * Slider for teeth transparency. The other three are simulation transparency, simulation
	 * colour temperature and intra-oral transparency. The values go into the teeth holder or intra
	 * layer, and setSliderValues copies stored values back into the sliders.
	 */
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencySlider2;

	/**
	 * Current project with its shells. Almost every handler returns early while it or its current
	 * shell is null.
	 */
	public Project m_Project;



	/* Data structure for overlaying controls on smile design images
	 * control for handling teeth overlay movement and scale
	 */
	private IControl m_TeethControl;
	/* control for handling smile area */
	private IControl m_SmileAreaControl;
	/* control for intra image */
	private IControl m_IntraControl;
	/* control for click on image */
	private IControl m_Control;


	/* mouse controller for teeth overlay move and scale */
	private IController m_Controller;

	/* image control handler */
	private ImageControlHandler m_ImageControlHandler=null;
	/* image control paint listener ( for the controller ) */
	private IImageControlPaintListener m_ControllerPaintListener;
	/* image control paint listener (for teeth) */
	private ImagePaint m_TeethContolPaintListener;
	/* image control paint listener (for smile area line) */
	private ImagePaint m_SmileAreaPaintListener;
	/* image control paint listener (for importing intra oral image) */
	private ImagePaint m_IntraContolPaintListener;

	/**
	 * CAD/CAM export window that is open. onExportCADCAM closes it before opening a new one, so at
	 * most one stays open.
	 */
	private SmileDesignCadCamExport m_CadCamExport;

	/**
	 * Preference key for the last export folder. selectExportFile uses the same text as a literal
	 * instead of this field.
	 */
	private final String LAST_USED_FOLDER ="Romexis.SmileDesign.LastUsedFolder";


	// Zorder constants
	private static final int ZORDER_INTRAORAL=15;
	/**
	 * Layer values passed with each painter registration. The two controller painters (100 and
	 * 101) sit far above every control painter (14 to 40). The intra overlay, align and
	 * rotate-scale layers lie close together below the teeth and smile area.
	 */
	private static final int ZORDER_SMILEAREA=40;
	private static final int ZORDER_TEETHOLDER=30;
	private static final int ZORDER_ROTATESCALE=16;
	private static final int ZORDER_ALIGN=14;
	private static final int ZORDER_TEETHOLDER_CONTROLLER=100;
	private static final int ZORDER_SMILEAREA_CONTROLLER=101;
	/**
	 * Tooth numbering standard, either FDI or ADA. createMainPanel chooses it from a global
	 * setting; the report labels and the tooth numbers in getTeethMeasurements use it.
	 */
	private String m_ToothNumberStandard = new String("FDI");
	/**
	 * Database helper for images and annotations. It needs setApp before use, so initModule,
	 * setPatient and setUser all pass m_App to it.
	 */
	SmileDesignDB m_DB;
	/**
	 * Painter returned by onEnableController for the teeth controller. adjustTeethHolderImageMode
	 * unregisters it when the teeth holder button is not selected.
	 */
	private IImageControlPaintListener m_TeethContollerPaintListener;
	/**
	 * Controllers kept separately from m_Controller. Delete and type-conversion code can still
	 * find the smile area or teeth controller after another tool has taken m_Controller.
	 */
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;

	private IImagingServices m_ImagingService;

	/**
	 * Active teeth shape style, a BTN_SMILEDESIGN_TEETH_SHAPE_* id. onTeethHolderUpdate compares
	 * requests with it to detect a shape change. Loaded projects set it to the user-modified id,
	 * and -1 is replaced by the standard shape.
	 */
	private int m_TeethShapeStyle = MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
	/**
	 * Teeth UUID of the shape last applied, as a string. It starts as a label constant and is
	 * replaced by th.getTeethUUID() whenever a new shape is created or applied.
	 */
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;

	/**
	 * Cached result of setImageOpen. Slider listeners, the button action, the library listener,
	 * before-after and report do nothing while it is false.
	 */
	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
	/**
	 * Teeth library dialog built in createMainPanel. It is handed to the image frame and hidden
	 * when the workspace panel is hidden.
	 */
	private Dialog m_TeethLibraryList;

	// Ids of the smile design buttons
	static final int [] SMILEDESIGN_BUTTONS = {
		100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
		115, 116, 117, 118, 202
	};

	float m_FadePercent=1.0f;

	BufferedImage mg;

	// Offset of the intra oral image.
	protected Point2D m_IntraOffset;

	// This is for presentation
	private SmileDesignPresentation m_Presentation;

	/**
	 * Swing timer that polls the imaging module for loaded images. The count records its ticks so
	 * polling stops after a limit (see loadSmileImages()).
	 */
	Timer m_LoadTimer = null;
	int m_LoadTimerTryCount = 0;
	/**
	 * Progress dialog used while loading, saving and building reports. At most one is open,
	 * because createProgressMonitor closes the previous one first.
	 */
	private ProgressMonitor m_ProgressMonitor;
	/**
	 * Clinic and comments typed in the older report dialog. They are kept so the next report
	 * dialog starts with the same text.
	 */
	private String m_LabReportClinic = new String("");
	private String m_LabReportComments = new String("");


	// Constructor
	public SmileDesignUI(SmileDesignModule module)
	{

		// Only the root panel and the database helper are built here. Everything that needs the
		// application waits for initModule and createUI.
		m_Panel = new JPanel();
		m_Panel.setBorder(BorderFactory.createEmptyBorder());

		m_Panel.setOpaque(false);

		// When the panel is hidden, reset the image frame mode
		// and hide the open dialogs
		m_Panel.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentHidden(ComponentEvent ce){
				System.out.println("SmileDesign::hidden");
				// Leaving the workspace returns the image frame to its default mode. An open
				// adjustment dialog is closed through onOK before it is hidden, and the library
				// list is hidden.
				if (m_ImageFrame!=null){
					m_ImageFrame.setDefaultMode();
				}

				if (m_ImageAdjustmentDlg!=null && m_ImageAdjustmentDlg.isVisible()){
					m_ImageAdjustmentDlg.onOK();
					m_ImageAdjustmentDlg.setVisible(false);
				}
				if (m_TeethLibraryList!=null && m_TeethLibraryList.isVisible())
					m_TeethLibraryList.setVisible(false);
			}
		});

		m_DB = new SmileDesignDB();

	}


	public MainImageFrame getMainImageFrame(){
		return m_ImageFrame;
	}



	public JPanel getMainPanel()
	{
		return m_Panel;
	}

	/**
	 * Builds the whole workspace inside jp: the fade box panel (browser with import button, export
	 * tasks, volume panel), the image frame with buttons and sliders, the adjustment dialog's
	 * inner panel beside the image, the tooth numbering standard and the teeth library dialog.
	 * m_App, m_ImagingProxy and m_BaseProxy must already be set by initModule.
	 */
	public void createMainPanel(JPanel jp)
	{
		// The volume panel takes the size and bounds of jp. It holds the image frame and
		// adjustment panel, and createFadeBoxPanel uses it as the design section.
		m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_VolumePanel.setSize(jp.getSize());
		m_VolumePanel.setBounds(jp.getBounds());
		jp.setOpaque(false);
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));

		// Add fade panel.
		createFadePanel();

		// Import task panel.
		m_ImportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImportTaskPanel.setOpaque(false);

		JPanel exportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		exportTaskPanel.setOpaque(false);

		// Initialize task panels.
		m_ProjectImageBrowser = new SmileDesignImageList(m_App);

		// The task panels are filled before createFadeBoxPanel places them. That call also
		// restyles m_VolumePanel, so the volume panel has to exist before it.
		createImportTasksPanel(m_ImportTaskPanel);
		createExportTasksPanel(exportTaskPanel);

		// Create fade panel.
		createFadeBoxPanel(m_FadePanel, m_ProjectImageBrowser.getScrollPane(), exportTaskPanel);

		// Put the import tasks into the image list panel.
		m_ProjectImageBrowser.getImagePanel().add(m_ImportTaskPanel);

		jp.add(m_FadePanel);

		// Create image frame
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, this, m_App,this);


		// Initialize sliders
		m_TransparencySlider = new JSlider();
		// JSlider's default range is 0 to 100, so the middle value set below is (100 - 0) / 2 =
		// 50.
		m_TransparencySlider.setOpaque(false);
		m_TransparencySlider.setToolTipText(ResImg.L_TEETH_TRANSPARENCY);
		// Set middle value to display
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		// Each slider listener checks isImageOpen. Slider changes made while no image is open
		// reach no control and leave the shell unmodified.
		m_TransparencySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (isImageOpen())
					onTransparencySliderChange(e);
			}
		});

		// Simulation transparency starts at 0, which matches the value onTeethHolderCreate gives a
		// new teeth holder.
		m_SimTransparencySlider =  new JSlider();
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		m_SimTransparencySlider.setValue(0);
		m_SimTransparencySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (isImageOpen())
					onSimTransparencySliderChange(e);
			}
		});

		// Temperature slider for smile simulation
		m_SimTempSlider =  new JSlider();
		// The temperature slider takes its middle from m_TransparencySlider's range. Both use the
		// default range, so it also starts at 50.
		m_SimTempSlider.setOpaque(false);
		m_SimTempSlider.setToolTipText(ResImg.L_SIMULATION_COLOR);
		// Set middle value to display
		m_SimTempSlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		m_SimTempSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (isImageOpen())
					onSimTempSliderChange(e);
			}
		});

		//Init slider for intraoral transparency
		m_TransparencySlider2 = new JSlider();
		// Intra-oral transparency starts in the middle of its own range, 50 with the default
		// range.
		m_TransparencySlider2.setOpaque(false);
		m_TransparencySlider2.setToolTipText(ResImg.L_INTRAORAL_TRANSPARENCY);
		m_TransparencySlider2.setValue((m_TransparencySlider2.getMaximum() - m_TransparencySlider2.getMinimum()) / 2);

		m_TransparencySlider2.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (isImageOpen())
					onTransparencySliderChange2(e);
			}
		});

		// Set backgrounds
		m_TransparencySlider.setBackground(LAFConstants.BACKGROUND);
		m_SimTransparencySlider.setBackground(LAFConstants.BACKGROUND);
		m_SimTempSlider.setBackground(LAFConstants.BACKGROUND);
		m_TransparencySlider2.setBackground(LAFConstants.BACKGROUND);

		// The image frame builds the smile design tool bar from the shared action and the four
		// sliders. The buttons send their ids as event ids to the action from createButtonAction.
		m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider, m_TransparencySlider2, m_SimTransparencySlider, m_SimTempSlider);

		// Create adjustment dialog.
		m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(),m_Panel, m_App, m_ImageFrame, true);
		// The adjustment dialog controls the image frame. Its inner panel is reused below as a
		// side panel instead of a separate window.
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg);


		JPanel fitPanel;
		// In black mode a plain panel holds the adjustment controls; otherwise a gradient panel in
		// tool bar colours holds them.
		if (FadeBoxPanel.m_BlackMode){
			fitPanel = new JPanel();
		}
		else
		{
			fitPanel = new GradientJPanel(FadeBoxPanel.m_ToolBarBGBottom, false, false, 0, 0, 16);
			fitPanel.setBackground(FadeBoxPanel.m_ToolBarBGTop);
		}
		fitPanel.setLayout(new BoxLayout(fitPanel, BoxLayout.X_AXIS));

		// The dialog's inner panel keeps its minimum width but may grow in height up to 9999, so
		// the side panel fills the height beside the image.
		JPanel dialogWindow = m_ImageAdjustmentDlg.getInnerPanel();

		fitPanel.setAlignmentX(dialogWindow.getAlignmentX());
		fitPanel.setAlignmentY(dialogWindow.getAlignmentY());
		fitPanel.setOpaque(false);

		// Clear the borders
		dialogWindow.setBorder(null);
		fitPanel.setBorder(null);

		// inner panel is from the image adjustment dlg
		Dimension ps = dialogWindow.getMinimumSize();
		dialogWindow.setPreferredSize(ps);
		dialogWindow.setMaximumSize(new Dimension(ps.width,9999));

		JPanel imageFrame = m_ImageFrame.getMainPanel();
		imageFrame.setOpaque(false);


		// Remove the second component of the image frame panel.
		imageFrame.remove(1);

		// The image frame panel and the scrolled adjustment panel sit side by side with a 6 pixel
		// gap.
		JPanel volumeAreaPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		volumeAreaPanel.setOpaque(false);

		volumeAreaPanel.add(imageFrame);
		volumeAreaPanel.add(Box.createHorizontalStrut(6));

		fitPanel.add(PanelFactory.wrapInAScrollPane(dialogWindow, true));

		volumeAreaPanel.add(fitPanel);

		// frameMoved is called after the panels are assembled so the image frame can update for
		// its new place.
		m_ImageFrame.frameMoved();
		m_VolumePanel.add(volumeAreaPanel);

		// Add import button.
		m_ProjectImageBrowser.setImportButton(m_ImportTaskPanel);

		// Disable all buttons.
		disableSmileDesignButtons();

		// The value US (any case) selects ADA tooth numbers. Anything else, including null or
		// empty, selects FDI.
		String numberStandard = RxSettings.getGS(61,
		"");

		if (numberStandard != null
				&& numberStandard.equalsIgnoreCase("US"))
		{
			m_ToothNumberStandard = new String("ADA");
		} else {
			m_ToothNumberStandard = new String("FDI");
		}

		// Set up the teeth library
		TeethLibraryUI instance = TeethLibraryUI.getInstance();
		// initInstance runs after the singleton is fetched and before it is reloaded and asked for
		// its list dialog.
		TeethLibraryUI.initInstance(m_App,m_MainFrame);

		instance.reload();

		m_TeethLibraryList = instance.createTeethListDialog();


		m_ImageFrame.setSmileDesignLibrary(m_TeethLibraryList);

		// Add event handler
		instance.addActionListener(new ITeethLibrarySelectionListener(){
			@Override
			public void onSelected(TeethLibraryUI.TeethLibraryElement teethElem) {
				// Library picks are ignored while no image is open.
				if (!isImageOpen()) return;

				System.out.println("SmileDesignUI: got selection from Library: "+teethElem.title);
				onTeethHolder(
						1,MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY,
						teethElem.shapeId);
			}
		});
	}


	/**
	 * Applies the intra-oral slider. When an intra overlay is shown, the overlay and the shell's
	 * intra layer both take the value. Otherwise, during intra alignment, a
	 * RotateAndScaleController carries it. The shell is marked modified in both cases so the value
	 * is saved.
	 */
	protected void onTransparencySliderChange2(ChangeEvent e)
	{
		// m_Project must not be null here. The slider listener runs this only while an image is
		// open, which needs a project.
		Shell shell = (Shell)m_Project.getShell();
		if (m_IntraControl!=null){
			((IntraImageOverlay)m_IntraControl).setTransparency(m_TransparencySlider2.getValue());
			LayerImage intraImage =(LayerImage)shell.getIntraImage();
			if (intraImage!=null){
				intraImage.setTransparency(m_TransparencySlider2.getValue());
				shell.setModified();
			}
		}
		else{

			if (m_Controller instanceof RotateAndScaleController){

				((RotateAndScaleController)m_Controller).setTransparency(m_TransparencySlider2.getValue());
				shell.setModified();
			}
		}
	}




	/** Create Action for handling Clicks for SmileDesignButtons */
	private AbstractAction createButtonAction()
	{
		// The action gets the button id as event id and a selection hint in the modifiers.
		// Deselect events of view and print buttons only repaint. Most commands first finish the
		// controller being edited. A state of 0 on creation buttons only refreshes the mask. The
		// rest dispatch by id, then the image control is repainted.
		AbstractAction action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae) {

				// The event id is the id of the smile design button
				int cmd = ae.getID();
				// If no image open then no action is carried out
				if(!isImageOpen())
				{
					System.out.println("no image open");
					return;
				}

				// 1 when the source button is selected, otherwise 0
				int state = 0;
				// Only button sources give a state; other sources, such as colour stripe items,
				// count as 0.
				if (ae.getSource() instanceof AbstractButton)
					state = ((AbstractButton)ae.getSource()).isSelected() ? 1 : 0;

				if(m_Project != null && m_Project.getShell()!=null)
				{
					// Deselect events for the view toggles and print only repaint, so a deselect
					// does not switch an overlay off or start printing again.
					if (ae.getModifiers()==MainImageFrame.BTN_SMILEDESIGN_DESELECTED && (cmd == MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA || cmd == MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW || cmd == MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA || cmd == MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER || cmd == MainImageFrame.BTN_SMILEDESIGN_PRINT)){
						System.out.println(" deselect skipped for view button id:"+cmd);
						getImageControl().repaint();
						return;
					}



					// These commands keep the active controller: deselect, delete (it reads
					// m_Control and m_Controller to decide what to delete), events whose modifiers
					// are 200, shade change, print and colour pick. All other commands finish it
					// first, so only one controller edits the image at a time.
					if (cmd != MainImageFrame.BTN_SMILEDESIGN_DESELECTED && cmd != MainImageFrame.BTN_SMILEDESIGN_VIEW_DELETE && ae.getModifiers() != 200 && cmd != MainImageFrame.BTN_TOOTH_SHADES_CHANGE && cmd != MainImageFrame.BTN_SMILEDESIGN_PRINT && cmd != MainImageFrame.BTN_PICKCOLOR)
					{
						// have we got finished active controls
						finishCurrentControl();
						getImageControl().repaint();
					}

					// Releasing a creation or status button (state 0) needs no handler. The
					// controller was already finished above, so only the mask and view buttons are
					// refreshed.
					if(state == 0 && (MainImageFrame.BTN_SMILEDESIGN_SMILEAREA == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_OVAL == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE == cmd
							|| MainImageFrame.BTN_SMILEDESIGN_STATUS_CHANGE == cmd)) {

						checkForMask();
						getImageControl().repaint();
						return;
					}

					// Each case passes the state on. Unknown ids fall to default and only cause
					// the repaint below.
					switch(cmd)
					{
						case MainImageFrame.BTN_SMILEDESIGN_ALIGNMENT:
							onAlignImage(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_OVAL:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR:
						case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE:
							onTeethHolder(state, cmd, new String()/* empty means show toothholder */);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_SMILEAREA:
							onSmileArea(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_INTRAIMAGE:
							onImportIntraImage(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW:
							onShowHide(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA:
							onShowIntraOral(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA:
							onSmileAreaLine(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_VIEW_DELETE:
							onDelete(state);
							break;
						case MainImageFrame.BTN_SMILEDESIGN_PRINT:
							onPrint(state);
							break;
						case MainImageFrame.BTN_PICKCOLOR:
							onPickColorChange(ae);
							break;
						case MainImageFrame.BTN_BEFOREAFTER:
							onBeforeAfter();
							break;
						case MainImageFrame.BTN_TOOTH_SHADES_CHANGE:
							onToothShadeChange(ae);
							break;
						case MainImageFrame.BTN_CLONE_BRUSH:
							// The clone brush restore action deselects the source button later, so
							// the source must be a button.
							if (ae.getSource() instanceof AbstractButton)
								onCloneBrush(state, (AbstractButton)ae.getSource());
							break;
						default:
							break;
					}
					getImageControl().repaint();
				}
				else
					System.out.println("No Project or shell");
			}
		};
		return action;
	}

	/**
	 * Applies a shade picked on the colour stripe to all teeth of the holder, with its name.
	 * Events from any other source are ignored.
	 */
	protected void onToothShadeChange(ActionEvent ae) {

		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem)
		{
			ColorSelectionStripe.ColorItem ci = (ColorSelectionStripe.ColorItem)ae.getSource();

			// The shell is marked modified before the shade is set, even when no teeth holder
			// exists.
			Shell shell = (Shell) m_Project.getShell();
			shell.setModified();

			TeethHolder teethHolder = shell.getTeethHolder();
			if (teethHolder!=null)
				teethHolder.setToothShade(ci.color,ci.title);
			LayerImage li = (LayerImage) shell.getSelectedImage();
			// The teeth painter is rebuilt while an image is selected, so the new shade appears at
			// once.
			if (li!=null){
				showTeeth(true);
			}

			m_ImageFrame.repaintFrame();

		}
	}

	/**
	 * Colour picking works on the bare photo. The teeth painter is removed and tooth edit mode is
	 * turned off so clicks do not reach the teeth.
	 */
	protected void onPickColorChange(ActionEvent ae)
	{
		if(m_Project == null || m_Project.getShell()==null)
			return;
		System.out.println("SmileDesignUI::onPickColorChange(): ae: id:"+ae.getID()+" ongoing ");

		// Hide teeth
		showTeeth(false);

		if (m_TeethHolderController!=null)
			m_TeethHolderController.setToothEditModeOff();

	}

	/**
	 * State 1 hides the teeth and switches the image control into clone brush mode. The control
	 * gets restoreAction so it can end the mode itself. State 0 shows the teeth again and ends the
	 * mode.
	 */
	protected void onCloneBrush(int state, final AbstractButton source_button)
	{
		if(state == 1)
		{
			// Hide teeth
			showTeeth(false);
			if (m_TeethHolderController!=null)
				m_TeethHolderController.setToothEditModeOff();

			ImageControl imageControl = getImageControl();

			// When the image control calls this action, it runs the state 0 branch and clears the
			// tool bar button, so the button and the mode stay in step.
			AbstractAction restoreAction =
				new AbstractAction()
			{
					@Override
					public void actionPerformed(ActionEvent ae)
					{
						// Leave the clone brush mode
						SmileDesignUI.this.onCloneBrush(0,source_button);
						// Set the source button de-selected
						source_button.setSelected(false);
					}
				};
			if (imageControl!=null){
				imageControl.onCloneBrushMode(true,restoreAction);
			}


		}
		else
		{
			// Show teeth
			showTeeth(true);
			ImageControl imageControl = getImageControl();

			if (imageControl!=null)
			{
				imageControl.onCloneBrushMode(false,null);
			}
		}
	}


	/**
	 * State 1 shows the teeth and any other value hides them, through the same painter logic as
	 * showTeeth.
	 */
	protected void onShowHide(int state)
	{
		System.out.println("onShowHide(): "+state);

		if (state == 0)
			showTeeth(false);
		else
			showTeeth(true);
	}







	/**
	 * Returns image control 0 of the frame and creates it when the frame has none or gives null.
	 * The shared ImageControlHandler is created here on first use and attached to that control.
	 * Any code that uses m_ImageControlHandler must call this first. After the handler is cleared,
	 * the next call builds a new, empty one.
	 */
	public ImageControl getImageControl()
	{
		ImageControl decodeControl;
		// The frame keeps a list of controls. Only index 0 is used by the smile design workspace.
		if(0 < m_ImageFrame.getImageControls().size())
			decodeControl = m_ImageFrame.getImageContol(0);
		else
		{
			m_ImageFrame.createImageControl(0,0);
			decodeControl = m_ImageFrame.getImageContol(0);
		}

		// if image control is null, then recreate it
		if (decodeControl==null){
			System.out.println("SmileDesign::getImageControl() - is null");

			decodeControl = m_ImageFrame.createImageControl(0,0);

		}

		// The handler is attached only when it is created. A handler that already exists keeps the
		// control it was first attached to.
		if (m_ImageControlHandler == null)
		{
			m_ImageControlHandler = new ImageControlHandler();
			decodeControl.setImageControlHandler(m_ImageControlHandler);
		}

		return decodeControl;
	}
	
	/**
	 * f == 1 starts alignment of the face photo. An AlignController gets the photo's rotation
	 * angle and point, a caliber and the zoom. f == 0 ends it: the shell is marked modified, the
	 * display image rebuilt and the face annotations updated. Without a face photo only the
	 * alignment button is cleared.
	 */
	protected void onAlignImage(int f) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		System.out.println("onAlignImage :" + f);
		Shell shell = (Shell)m_Project.getShell();
		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		
		if (faceImage == null) {
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_ALIGNMENT, false);
			return;
		}
		
		if (f == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_ALIGNMENT, false);
		}
	
		// Alignment works on the face photo only; when an intra photo is selected it stops here.
		if (f == 1) {			
			if (shell.getSelectedImage().getType() == IImage.TYPE_INTRA) {
				System.out.println("not supported for intra image");
				return;
			}
			
			CImage cimage = faceImage.getDecodedImage().getCImage();
			double calib = cimage.getCalibScale();
			// A calibration scale below 0.00001 counts as uncalibrated, so the image's default
			// pixel size is used.
			if (calib < 0.00001) {
				calib = (float)cimage.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calib);
			}
			else {
				System.out.println("got cimage calib: " + calib);
			}

			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calib);
			// An uncalibrated image gets a caliber from its width. A 3000 pixel wide image gives
			// 3000 / 3 = 1000, then 1000 / 300 = 3.33, so the caliber is 1 / (10 * 3.33) = 0.03.
			if (!cimage.isCalibrated()) {
			
				// uncalibrated image: derive a caliber from the image width
				double imageScale = imageControl.getImageView().getImageWidth() / 3;
				imageScale /= 300;
				calib = 1.0/ (10.0*imageScale);
				System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calib);
			}
			
			// The controller is stored in m_Controller so the next tool button finishes it through
			// finishCurrentControl.
			m_Controller = new AlignController(imageControl, shell);		
			Rectangle r = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point p = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", 
					r.x, r.y, r.width, r.height, p.x, p.y, w2,h2);
			
			((AlignController)m_Controller).setAngle(faceImage.getRotationAngle());
			((AlignController)m_Controller).setRotationPoint(
				faceImage.getRotationPointX(), faceImage.getRotationPointY());
			((AlignController)m_Controller).setImageControl(imageControl);
			((AlignController)m_Controller).setCaliber(calib);
			((AlignController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((AlignController)m_Controller).preScale();
			// Its painter is registered at ZORDER_ALIGN, which is just below the intra overlay
			// layer.
			onEnableController(imageControl, m_Controller, ZORDER_ALIGN);
			
		}
		
		imageControl.repaint();
	}
	
	/**
	 * The three teeth sliders share this pattern. Without a teeth holder nothing happens. With
	 * one, the value goes into the holder, the shell is marked modified and only the image panel
	 * is repainted.
	 */
	protected void onTransparencySliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	
	/**
	 * Simulation transparency of the teeth, same pattern as onTransparencySliderChange.
	 */
	protected void onSimTransparencySliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setSimTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	
	/**
	 * Simulation colour temperature of the teeth, same pattern as onTransparencySliderChange.
	 */
	protected void onSimTempSliderChange(ChangeEvent arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		JSlider slider = (JSlider) arg0.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder teethHolder = shell.getTeethHolder();
		if (teethHolder != null) {
			shell.setModified();
			teethHolder.setSimTemp(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Returns the first selected control of the current shell in list order, or null when none is
	 * selected. m_Project and its shell must not be null.
	 */
	public IControl getActiveContol(){
		for(IControl c : m_Project.getShell().getControls())
				if (c.isSelected()) return c;
		return null;
	}
	
	/**
	 * Detaches every painter and controller that this object tracks and clears the handler's
	 * registrations. Then every tracking field is reset to null, so no old control can be painted
	 * or edited afterwards.
	 */
	protected void releaseAllCurrentControls() {
		System.out.println("releaseAllCurrentControls()");
		
		releaseControls(m_TeethHolderController, m_TeethControl, m_TeethContolPaintListener);
		releaseControls(m_SmileAreaController, m_SmileAreaControl, m_SmileAreaPaintListener);
		releaseControls(null, m_IntraControl, m_IntraContolPaintListener);
		releaseControls(m_Controller, m_Control, m_ControllerPaintListener);
		
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterAll();
			m_ImageControlHandler = null;
		}
		
		// This getImageControl call runs after the handler was nulled, so it creates a fresh
		// handler and attaches it to the control before cleanUp.
		getImageControl().cleanUp(false);
		
		m_TeethHolderController = null;
		m_TeethControl = null;
		m_TeethContolPaintListener = null;
		
		m_SmileAreaController = null;
		m_SmileAreaControl = null;
		m_SmileAreaPaintListener = null;
		
		m_IntraControl = null;
		m_IntraContolPaintListener = null;
			
		m_Controller = null;
		m_Control = null;
		m_ControllerPaintListener = null;
		
	}
	
	/**
	 * Unregisters one painter and the controller's mouse listeners, then the controller. A
	 * controller must implement both mouse listener interfaces. A null controller casts to null
	 * without error, which is how the intra overlay, having no controller, is released.
	 */
	protected synchronized void releaseControls(IController controller, IControl control, IImageControlPaintListener paintListener) {
		
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(paintListener);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
		}
		if (controller != null)
			controller.unregister();
	}
	
	/**
	 * Ends editing of the current control. The generic controller's painter and mouse listeners
	 * are removed, the controller is unregistered, and m_Control and m_Controller are forgotten.
	 * The control stays in the shell and keeps its painter, except that the smile area painter is
	 * dropped too; it shows again only when onSmileArea registers it.
	 */
	protected void finishCurrentControl() {
		onDisableController(m_Controller, m_ControllerPaintListener);
		
		if (m_Controller != null)
			m_Controller.unregister();
		m_Controller = null;
		m_Control = null;
		
		if (m_SmileAreaPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
			m_SmileAreaPaintListener = null;
		}
	}
	
	/**
	 * Prints the view image together with every overlay. The display image is copied into an ARGB
	 * image, all painters on the handler paint onto it at scale 1.0, and the copy goes to the
	 * print editor. After the editor closes, the print button is cleared and the view image
	 * regenerated with its clone brush annotations replayed.
	 */
	protected void onPrint(int arg0) {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		IDentalRecordServices serviceProvider2 = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class); 
		// The imaging service must be the XRay module for this cast. The local variable has the
		// same name as the field and takes its place in this method.
		XRayModule m_ImagingService = (XRayModule)this.m_ImagingService;
		
		IntraNavigatorState nav = new IntraNavigatorState();
		
		LinkedList<CDecodedImage> images = null;
		if (getImageControl().getImageView().getViewImage() != null) {
			CDecodedImage vw = getImageControl().getImageView().getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			// The overlays paint on a new image, so the view image's own display image is left
			// unchanged.
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			{
				Graphics2D g = newI.createGraphics();
				g.drawImage(bi, 0,0, null);
				Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, size, 1.0);
				// Every registered painter draws here, in its layer order. This needs the handler,
				// which the getImageControl calls above create when missing.
				this.m_ImageControlHandler.imageContolPaint(d);
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			images = new LinkedList<CDecodedImage>();
			images.add(ci);
		}
		ImgPrintEditor printEditor = new ImgPrintEditor(m_MainFrame, 
				m_ImageFrame.getMainPanel(), m_App.getClientWorkstation(), 
				m_BaseProxy,m_ImagingProxy,serviceProvider2,m_App.getLocalSettings(), false, 
				m_App,nav,m_ImagingService.getImageContext(),m_ImageFrame,m_ImagingService,m_Patient,
				m_CUser,images,m_ImageFrame.getSTLSplitter(),true);
		printEditor.setVisible(true);
		
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_PRINT, false);
		
		// The view image is regenerated after printing and its clone brush annotations replayed,
		// so the shown image is rebuilt once the editor has closed.
		if (getImageControl().getImageView().getViewImage() != null) {
			getImageControl().getImageView().getViewImage().regenerateImage();
			CloneBrushListener.replayAnnotations(getImageControl().getImageView().getViewImage());
		}
		
	}
	
	/**
	 * Renders the after picture for the report. A separate ImageView of the current image paints
	 * it at scale 1 without annotations or measurements. A copy of the teeth holder is then drawn
	 * on top, masked by the smile area. Without a view image the plain display image of the view
	 * is returned.
	 */
	public BufferedImage getAfterImage() {
		
		BufferedImage afterImage = getImageControl().getImageView().getDisplayImage();
		
		if (getImageControl().getImageView().getViewImage() != null) {
			ImageView iview = getImageControl().getImageView();
			CDecodedImage vw = iview.getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			
			ImageView iview2 = new ImageView(vw);
			iview2.setShowAnnotationsMode(false);
			iview2.setShowMeasurementsMode(false);
			iview2.setImageScale(1.0);
			iview2.setIsPrinting(false);
			
			
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			{
				Graphics2D g = newI.createGraphics();				
				
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				
				iview2.paintImage(g, null, false);
				
				Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
				
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
				// The copy is updated, uncached and given the smile area before drawing, so the
				// holder shown on screen keeps its own state.
				if (teethHolder != null) {
					  // draw a copy of the teeth holder so the original stays untouched
					  SmileArea sm = m_Project.getShell().getSmileArea();
					  TeethHolder copyTh = teethHolder.copy();
					  
					  // m_forcemac is false while the cache is cleared and the smile area set, and
					  // true again for drawing.
					  copyTh.updatePoints(); //update position to controller points
			          copyTh.m_forcemac = false;
			          copyTh.clearCache();
			          copyTh.setSmileArea(sm);
			          copyTh.m_forcemac = true; 

					  copyTh.setAnnotations(false);
			          
					  // The copy draws with the on-screen image scale while the canvas has the
					  // full image size.
					  copyTh.draw(g, size, iview.getImageScale());				  
				}
				
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			
			afterImage = ci.getDisplayImage(true);
		}
		
		return afterImage;
	}
	
	
	protected void disableSmileDesignButtons() {
	}
	
	/**
	 * Enables each id in SMILEDESIGN_BUTTONS for which the frame has a button. Ids without a
	 * button are skipped.
	 */
	protected void enableSmileDesignButtons() {
		for (int i : SMILEDESIGN_BUTTONS) {
			AbstractButton b = m_ImageFrame.getSmileDesignButton(i);
			if (b != null) {
				b.setEnabled(true);
			}
		}
	}
	
	/**
	 * Only the selection of the button changes. An id without a button is ignored, so callers need
	 * no null checks.
	 */
	protected void setButtonState(int buttonId, boolean state) {
		AbstractButton b = m_ImageFrame.getSmileDesignButton(buttonId);
		if (b != null) {
			b.setSelected(state);
		}
	}
	
	/**
	 * Reports false for an id without a button, the same as an unselected button.
	 */
	protected boolean getButtonState(int buttonId) {
		AbstractButton b = m_ImageFrame.getSmileDesignButton(buttonId);
		if (b != null) {
			return b.isSelected();
		}
		return false;
	}

	/**
	 * Uses the same compositing as onPrint, but the target has no alpha channel. The result goes
	 * to the image exporter with the frame's current annotation and measurement settings. It
	 * returns early when no project, shell or view image exists.
	 */
	protected void onExportImage() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		BufferedImage originalBufferedImage = null;
		      
		ImageControl imageControl = getImageControl();
		if (imageControl == null || imageControl.getImageView() == null || imageControl.getImageView().getViewImage() == null) {
			System.out.println("no images loaded");
			return;
		}
	
		ImageView iv = getImageControl().getImageView();
		
		
		if (iv != null && iv.getViewImage() != null) {

			boolean showAnnotations = m_ImageFrame.isShowAnnotations();
			boolean showMesurements = m_ImageFrame.isShowMesurements();
			
			System.out.println("onExportImage(): showAnnotations:" + showAnnotations + " showMeasurements:" + showMesurements);
			
			CDecodedImage vw = getImageControl().getImageView().getViewImage();
			CDecodedImage ci = new CDecodedImage(vw.getCImage());
			BufferedImage bi = vw.getDisplayImage(true);
			Rectangle size = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
			
			// TYPE_INT_RGB has no alpha channel, unlike the ARGB copies made for printing and for
			// the report.
			BufferedImage newI = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			{
				Graphics2D g = newI.createGraphics();
				g.drawImage(bi, 0,0, null);
				
				g.setClip(0,0,bi.getWidth(), bi.getHeight());
				IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, size, 1.0);
				this.m_ImageControlHandler.imageContolPaint(d);
				g.dispose();
			}
			ci.setImage(newI);
			ci.setDisplayImage(newI);
			ci.setProcessedImage(newI);
			
			
			LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
			images.add(ci);
				
			ImgExporter.exportImages(m_ImageFrame.getMainPanel(), m_App.getLocalSettings(), m_CUser, m_Patient, 
						m_App, false, null, images, null, true, showAnnotations, showMesurements );
		}
		
	}
	
	/**
	 * Deletes the control being edited. m_Control is matched by identity against the tracked smile
	 * area, teeth and intra controls, and m_Controller again by type. Deleting the intra control
	 * only hides the intra overlay; the intra photo stays in the shell. The shell is then marked
	 * modified and the view buttons and mask are refreshed.
	 */
	protected void onDelete(int arg0) {
		System.out.println("Delete active control");
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		
		if (m_Control == m_SmileAreaControl) {
			deleteSmileArea();
			m_Control = null;
		}
		else if (m_Control == m_TeethControl) {
			deleteTeeth();
			m_Control = null;
		}
		else if (m_Control == m_IntraControl) {
			onShowIntraOral(0);
			m_Control = null;
		}
		// The controller check runs even after a control match, so a smile area found through
		// m_Control is deleted again through its controller type; both delete methods tolerate
		// this.
		if (m_Controller instanceof ControlWithPointsController) {
			deleteSmileArea();
			m_Controller = null;			
		}
		else if (m_Controller instanceof TeethHolderController) {
			deleteTeeth();
			m_Controller = null;
		}
		((Shell)m_Project.getShell()).setModified();
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_DELETE, false);
		
		resetSmileDesignButtonState();
		
		checkForMask();
		updateUI();
	}
	
	/**
	 * After the frame resets its buttons, the intra overlay, the teeth and the smile area line are
	 * switched back on. Each view toggle ends up selected where its item exists.
	 */
	protected void resetSmileDesignButtonState() {
		m_ImageFrame.resetSmileDesignButtonState();
		onShowIntraOral(1);
		onShowHide(1);
		onSmileAreaLine(1);
	}
	
	/**
	 * Removes the smile area from the shell, then disconnects its controller and painter and ends
	 * any generic controller. All smile area tracking fields are cleared.
	 */
	protected void deleteSmileArea() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		((Shell)m_Project.getShell()).removeSmileArea();
		onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
		finishCurrentControl();
		if (m_SmileAreaPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		}
		m_SmileAreaPaintListener = null;
		m_Control = null;
		m_SmileAreaControl = null;
		m_SmileAreaController = null;
	}
	
	/**
	 * Removes the teeth holder from the shell and disconnects its controller and painter in the
	 * same order as deleteSmileArea. All teeth tracking fields are cleared.
	 */
	protected void deleteTeeth() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		((Shell)m_Project.getShell()).removeTeethHolder();
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
	}
	
	
	/**
	 * Connects a controller to the image. Its mouse listeners go to the handler, and a new painter
	 * that draws the controller is registered at layer. Only one controller painter is kept in
	 * m_ControllerPaintListener, and the previous one is unregistered first. The handler must
	 * exist (call getImageControl first), and cont must implement MouseListener and
	 * MouseMotionListener.
	 */
	protected IImageControlPaintListener onEnableController(final ImageControl ic, final IController cont, int layer) {
		m_ImageControlHandler.registerExternalMouseListener((MouseListener)cont);
		m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener)cont);
		// The handler gets the control's image view so mouse positions reach the controller in the
		// view of the shown image.
		m_ImageControlHandler.setImageView(ic.getImageView());
		
		if (m_ControllerPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_ControllerPaintListener);
			m_ControllerPaintListener = null;
		}
		
		final IController controller = cont;
		m_ControllerPaintListener = null;
		m_ControllerPaintListener = new IImageControlPaintListener() {
			@Override
			public void imageContolPaint(ImageControlPaintData d) {
				if (controller == null) return;
				Graphics2D g = d.g;
				
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				
				
				controller.draw(g, d.rect, d.scale);
			}
			@Override
			public void imageContolScale(double scale) {
				if (controller == null) return;
				controller.setViewScale(scale);
			}
		};
		
		m_ImageControlHandler.registerPaintListener(m_ControllerPaintListener, layer);
		return m_ControllerPaintListener;
	}
	
	/**
	 * Removes the painter and the mouse listeners but leaves the controller registered; callers
	 * call unregister themselves where needed. Does nothing while no handler exists.
	 */
	protected void onDisableController(IController controller, IImageControlPaintListener paintListener) {
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(paintListener);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
			m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
		}
	}  // unique id of current shape
	
	/**
	 * Entry point for teeth buttons and library picks. With iItem 1 it creates a teeth holder when
	 * the shell has none and the selected image is a face photo; if one exists, it updates it. Any
	 * other iItem only logs. The teeth are shown and the mask refreshed, and the shell is marked
	 * modified. Nothing happens without a selected image.
	 */
	protected void onTeethHolder(int iItem, int shapeType, String sTeethUuid) {
		if (m_Project == null || m_Project.getShell() == null)
			return;

		Shell shell = (Shell) m_Project.getShell();
		ImageControl control = getImageControl();
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		showTeeth(true);
		getImageControl().repaint();

		if (iItem == 1) {
			// only create when does not exists
			if (shell.getTeethHolder() == null) {
				if (selImg.getType() == IImage.TYPE_FACE) {
					onTeethHolderCreate(shapeType, sTeethUuid);
				}
				
			} else { // already exists
				onTeethHolderUpdate(shapeType, sTeethUuid);
			}
		} else {
			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				System.out.println("TeethHolder edit done: m_TeethShapeID: " +m_TeethShapeID + "  shapeType: "+shapeType+ " current th.uuid: "+th.getUUID() +" modified? : " +th.isModified());
			}			
		}

		checkForMask();

		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);    
		shell.setModified();

	}

	/**
	 * Computes the starting scale of a teeth holder through a temporary controller. A calibrated
	 * image gives the calibration. Otherwise a width estimate is used: 1200 pixels give 1200 / 3 /
	 * 300.0 = 1.33 and caliber 1 / 13.3 = 0.075. Library teeth pass through here before their
	 * points are set.
	 */
	protected void prescaleTeeth(TeethHolder th) {
		System.out.println("prescaleTeeth()<" );
	    Shell shell = (Shell)m_Project.getShell();
	    ImageControl control = getImageControl();

	    LayerImage selImg = (LayerImage)shell.getSelectedImage();

		TeethHolderController thc = new TeethHolderController(control, th);
		thc.setViewScale(control.getZoomFactor());

		CImage ci = selImg.getDecodedImage().getCImage();
		boolean bCalibrated = false;
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}

		
        if (bCalibrated) {   
        	System.out.println("Prescale to calib:"+calib);
            thc.setCaliber(calib); 
            thc.preScale();
        } else {
        	// width / 3 is integer division before the division by 300.0, so 1000 pixels give 333
        	// / 300.0 = 1.11.
        	double scale = control.getImageView().getImageWidth()/3/300.0;
        	double setCaliber = 1.0d/(scale*10d);
        	System.out.println("Prescale to imageScale:"+scale+ " setCaliber: "+setCaliber);
        	thc.setCaliber(setCaliber);
        	thc.preScale();
        }
        th.setContoller(null);         // don't set controller into teethholder
        System.out.println("prescaleTeeth()>");
	}

	/**
	 * Creates a teeth holder for the shell. It resets the three teeth sliders, fills default teeth
	 * for the shape, places the holder, adds it to the shell, and registers its painter and an
	 * editing controller. It then scales the holder from the image calibration and clears every
	 * modified flag, so a new holder counts as unchanged.
	 */
	protected void onTeethHolderCreate(int shapeType, String sTeethUuid) {
		System.out.println("\nonTeethCreate() >");

		Shell shell = (Shell) m_Project.getShell();
		ImageControl control = getImageControl();
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		getImageControl().repaint();

		if (shell.getTeethHolder() == null) {
			System.out.println("Create new TeetHolder()"+(selImg.getType() == IImage.TYPE_FACE ? " face image " : "io-image"));
			TeethHolder th = new TeethHolder(null);
			th.setType(0);
			th.setViewScale(control.getZoomFactor());	

			// New holders start with simulation transparency 0, teeth transparency 25 and
			// temperature 50. The values are copied into the holder below.
			m_SimTransparencySlider.setValue(0);
			m_TransparencySlider.setValue(25);
			m_SimTempSlider.setValue(50);

			// Shape buttons map to default list indexes: standard 0, triangular 1, oval 2,
			// rectangular 3 and square 4. Library shapes start from the standard list, are
			// prescaled, then take their points from the library.
			m_TeethShapeStyle = shapeType;
 
			// create the teeth holder with default teeth for the selected shape
			switch (shapeType) {
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD:
				th.createDefaultList(0);
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR:
				th.createDefaultList(3);
				  break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_OVAL:
				th.createDefaultList(2);
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR:
				th.createDefaultList(1);
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE:
				th.createDefaultList(4);
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY:
				th.createDefaultList(0);
				prescaleTeeth(th);
				createTeethFromLibrary(th);
				TeethLibraryUI.getInstance().setSelectedItem(th.getTeethUUID().toString());
				break;
			default:
				// The default case fills the parameterless default list and then list 0, and marks
				// the teeth in the library dialog.
				th.createDefaultList();
				th.createDefaultList(0);
			
				TeethLibraryUI.getInstance().setSelectedItem(th.getTeethUUID().toString());
				break;
			}
			th.setTeethShapeStyle(m_TeethShapeStyle);

			// The shape id is recorded so onTeethHolderUpdate can tell later whether a requested
			// shape differs from this one.
			m_TeethShapeID = th.getTeethUUID().toString();
			
			TeethHolderController thc = new TeethHolderController(control, th);
			m_TeethHolderController = thc;
			m_TeethHolderController.setViewScale(control.getZoomFactor());
			 
			th.setContoller(thc);
			// The smile area position is set first. It is overridden by the intra photo position
			// when an intra photo exists, or by the view centre when none does.
			if (shell.getSmileArea() != null) {          // use smile area
				th.setLocation(shell.getSmileArea().getLocation());
			}
			if (shell.getIntraImage()!= null) {   // use location of intra image
				if (shell.getSelectedImage().getType() == IImage.TYPE_FACE) {    
					System.out.println("Is a face image, using intra image location on face");
					LayerImage intra = (LayerImage)shell.getIntraImage();
				
					double intraImageScale = intra.getIntraImageScale();
					// On a face photo the teeth go a quarter of the scaled intra height below the
					// intra offset. With scale 0.5 and height 800 that is 0.5 * 800 / 4 = 100
					// pixels.
					double offsetY = intra.getIntraImageOffsetY()+intraImageScale*intra.getHeight()/4.0;	
					double offsetX = intra.getIntraImageOffsetX();
					th.setLocation(new Point2D.Double(offsetX, offsetY));
				}
				else if (shell.getSelectedImage().getType() == IImage.TYPE_INTRA) {    
					System.out.println("Is IO image, using the center of intra image ");
					LayerImage intra = (LayerImage)shell.getIntraImage();
					double offsetX = intra.getWidth()/2;
					double offsetY = intra.getHeight()/2;
					th.setLocation(new Point2D.Double(offsetX, offsetY));
					// Type 1 means the holder uses intra photo coordinates. The adjust methods
					// convert it back when a face photo is shown.
					th.setType(1);   // use io image and refer to io layer intra image location
				}
			} else {    // create center from view (zoom factor and current offset position)
				System.out.println("Using center of the view");
				int aw2 = control.getImageView().getImageWidth();
				int ah2 = control.getImageView().getImageHeight();

				System.out.println("aw2 :"+aw2+","+ah2);
				
				Rectangle r = control.getBounds();
				control.getImageView().getScreenImageSize();
				Point p = control.getImageView().getOffset();
				double zoomFactor = control.getZoomFactor();

				// This is the view centre in image pixels. An 800 pixel wide control with offset x
				// -200 at zoom 2 gives (400 + 200) / 2 = 300; 0.5 is added before the cast to
				// round.
				int aw = (int)((r.getWidth()/2d + (-p.x))/zoomFactor+0.5);   // zoom center 
				int ah = (int)((r.getHeight()/2d + (-p.y))/zoomFactor+0.5);   // zoom center 
				
				System.out.println(" setLocation: "+aw+","+ah);

				th.setLocation(new Point2D.Double(aw, ah));
			}
			
			shell.addControls(th);
			m_Control = th;

			// The holder takes the current slider values, which were just reset above.
			m_Control.setTransparency(m_TransparencySlider.getValue());
			m_Control.setSimTransparency(m_SimTransparencySlider.getValue());
			m_Control.setSimTemp(m_SimTempSlider.getValue());

			m_Controller = thc;

			// The smile area painter is removed while teeth are edited; checkForMask and
			// onSmileArea restore the smile area display.
			if (m_SmileAreaPaintListener != null) {
				// unregister smile area paint listener
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			if (m_TeethContolPaintListener != null) {
				// unregister old teeth paint listener
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			m_TeethContolPaintListener = null;
			// A new painter is made for the new holder and registered at the teeth layer, with
			// zorder stored for toString.
			m_TeethContolPaintListener = new ImagePaint(shell, control, th);
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
			m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;
			// The rotation point is computed after placement so rotating works around the placed
			// teeth.
			thc.calcRotatePoint();
 			m_TeethContollerPaintListener = onEnableController(control, m_Controller, ZORDER_TEETHOLDER_CONTROLLER);
			
			control.repaint();
		}
		
		// m_Control is still the holder created above, which is selected and shown.
		m_Control.setSelected(true);
		m_Control.setVisible(true);
		
		// set scale
		CImage ci = selImg.getDecodedImage().getCImage();
		boolean bCalibrated = false;
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}

		
        // The controller is prescaled with either the calibration or the width estimate, as in
        // prescaleTeeth, and then updateScale is applied.
        if (bCalibrated) {   
        	System.out.println("Prescale to calib:"+calib);
            ((TeethHolderController)m_Controller).setCaliber(calib); 
            ((TeethHolderController)m_Controller).preScale();
        } else {
        	double scale = control.getImageView().getImageWidth()/3/300.0;
        	double setCaliber = 1.0d/(scale*10d);
        	System.out.println("Prescale to imageScale:"+scale+ " setCaliber: "+setCaliber);
        	((TeethHolderController)m_Controller).setCaliber(setCaliber);
        	((TeethHolderController)m_Controller).preScale();
        }
		((TeethHolderController)m_Controller).updateScale();

		// m_TeethControl follows m_Control so onDelete can find the teeth by identity.
		m_TeethControl = m_Control;
		
		// All modified flags are cleared. Until the user edits the teeth, onTeethHolderUpdate
		// replaces the shape without asking.
		m_Controller.clearModified();
		((TeethHolder)m_Control).setUserModified(false);
		((TeethHolder)m_Control).clearModified();
		System.out.println("THC created with scale: "+((TeethHolder)m_Control).getScale());
		System.out.println("THC after teeth create: thc.getScale(): "+((TeethHolderController)m_Controller).getScale()+"  th.getInitScale(): "+((TeethHolder)m_Control).getInitScale()+ " th.getScale: "+((TeethHolder)m_Control).getScale()+"\n + ");
		System.out.println("onTeethCreate() <\n");
		getImageControl().repaint();
	}

	/**
	 * Restarts editing of an existing teeth holder and replaces its teeth when another shape is
	 * requested. On an intra selection it only shows the teeth. A modified holder asks before its
	 * silhouette is replaced; answering no restores the previous shape in the tool bar and stops.
	 * Otherwise a new controller and painter replace the old ones and take the slider values.
	 */
	protected void onTeethHolderUpdate(int iItem, String sTeethUuid) {
		Shell shell = (Shell) m_Project.getShell();
		boolean bCalibrated = false;
		ImageControl control = getImageControl();
		double scale = ((double)control.getImageView().getImageWidth())/900;
	
		LayerImage selImg = (LayerImage) shell.getSelectedImage();
		if (selImg == null) 
			return;

		if (selImg.getType() == IImage.TYPE_INTRA) {    
			showTeeth(true);

			System.out.println("Not supported for intra image");
			return;
		}
		
		CImage ci = selImg.getDecodedImage().getCImage();
		double calib = ci.getCalibScale();
		if (!ci.isCalibrated()) {
			calib = (float)selImg.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: "+calib);
		} else {
			bCalibrated = true;
			System.out.println("got cimage calib: "+calib);
		}
		
		TeethHolder th = shell.getTeethHolder();
		if (th == null)
			return;

		// The shape counts as new when the style differs, when the holder's UUID differs from the
		// requested id, or when the stored shape id differs from the holder's teeth id.
		boolean bNewTeethShape = m_TeethShapeStyle != iItem || !th.getUUID().toString().equals(sTeethUuid) || !m_TeethShapeID.equals(th.getTeethUUID().toString());
		System.out.println("OnTeethHolderUpdate: m_TeethShapeID: "+m_TeethShapeID+"  shapeType: "+iItem+" m_TeethShapeStyle: "+m_TeethShapeStyle + "\n"+
		                   " current th.uuid: " +th.getUUID()+" current th.teethUuid: "+th.getTeethUUID()+" modified? : " +th.isModified() + " bNewTeethShape?:"+bNewTeethShape);
		// The user-modified style never triggers the question, and an unchanged holder is replaced
		// without asking.
		if (iItem != MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED && bNewTeethShape && th.isModified()) {
			System.out.println(" TeethHolder teeth replace old: "+m_TeethShapeStyle+" new : "+iItem);
			int iRet = javax.swing.JOptionPane.showConfirmDialog(m_Panel, ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE, ResImg.L_REPLACE+"?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (iRet != javax.swing.JOptionPane.YES_OPTION) {
				// reselect old teethStyle in dlg menu and tool bar dropdown
				m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
				setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);
				setButtonState(MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER, false);
				checkForMask();
				
				return;
			} else {
				System.out.println(" TeethHolder REPLACE teeth replace old: "+m_TeethShapeStyle+" new : "+iItem);
			}
		}
	    				
		// The old teeth controller and painter are removed before a new controller is built, so
		// the holder is never driven by two controllers.
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		
		finishCurrentControl();
		
		// unregister old teeth paint listener
		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		
		m_TeethHolderController = null;

		// Only a calibrated image gives the holder a new caliber; otherwise it keeps its current
		// one.
		if (bCalibrated)
			th.setCaliber(calib);

		System.out.println("Use existing  TeetHolder()"+(selImg.getType() == IImage.TYPE_FACE ? " face image " : "io-image"));

		// The style and tool bar follow the request, and the switch below refills the teeth with
		// the same list indexes as onTeethHolderCreate.
		if (bNewTeethShape) {
			TeethLibraryUI.getInstance();
			m_TeethShapeStyle = iItem;

			// set new teeth shape style in dialog and tool bar combo box
			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

			// replace the teeth of the teeth holder with the default teeth of the selected shape
			switch (iItem) {
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD:
				th.createDefaultList(0);
				System.out.println("TH replace with TEETH_SHAPE_STANDARD");
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR:
				th.createDefaultList(3);
				System.out.println("TH replace with TEETH_SHAPE_RECTANGULAR");
				  break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_OVAL:
				th.createDefaultList(2);
				System.out.println("TH replace with TEETH_SHAPE_OVAL");
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR:
				th.createDefaultList(1);
				System.out.println("TH replace with TEETH_SHAPE_TRIANGULAR");
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE:
				th.createDefaultList(4);
				System.out.println("TH replace with TEETH_SHAPE_SQUARE");
				 break;
			case MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY:
				th.createDefaultList(0);
				createTeethFromLibrary(th);
				break;
			default: break;
			}
		    
			// A user-modified style keeps the old shape id and modified state, so the teeth still
			// count as edited.
			if (m_TeethShapeStyle != MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED) {        	
				m_TeethShapeID = th.getTeethUUID().toString(); 

				System.out.println("new teeth shape, clear modified. set m_TeethShapeID to "+m_TeethShapeID);
				th.clearModified(); 
			}
		} else {
			System.out.println("teeth shape already active, no change");
		}
		 
		th.setTeethShapeStyle(m_TeethShapeStyle);
		
		
		// A new controller is built and set into the holder, and it becomes m_Control,
		// m_Controller and m_TeethHolderController.
		TeethHolderController thc = new TeethHolderController(control, th);
		th.setContoller(thc);
  
		m_Control = th;
		m_Controller = thc;
		m_TeethHolderController = thc;

		m_Control.setTransparency(m_TransparencySlider.getValue());
		m_Control.setSimTransparency(m_SimTransparencySlider.getValue());
		m_Control.setSimTemp(m_SimTempSlider.getValue());

		m_Controller.setViewScale(control.getZoomFactor());
	
		if (m_SmileAreaPaintListener != null) {
			// unregister smile area paint listener
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		}
		m_SmileAreaPaintListener = null;
		
		if (m_TeethContolPaintListener != null) {
			// unregister old teeth paint listener
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = new ImagePaint(shell, control, th);
		m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
		
		// The controller painter is registered above the teeth painter at
		// ZORDER_TEETHOLDER_CONTROLLER, and kept for adjustTeethHolderImageMode.
		m_TeethContollerPaintListener = onEnableController(control, m_Controller, ZORDER_TEETHOLDER_CONTROLLER);
	}
	
	/**
	 * A library pick either names a built-in teeth type, which fills the default list of that
	 * type, or, when the type is -1, an item whose teeth points are copied onto th.
	 */
	private void createTeethFromLibrary(TeethHolder th) {
		System.out.println("createTeethFromLibrary() for th: "+ th.getUUID()+ " teethUUID: "+th.getTeethUUID() );

		TeethHolder item = null;
		TeethLibraryUI libitem = TeethLibraryUI.getInstance();
		
		int teethType = libitem.getSelectedTeethType();
		if (teethType != -1) {
			th.createDefaultList(teethType);
		} else {
			// teeth from library
			item = libitem.getSelectedItem();
		
			if (th == null || th.getTeeth().isEmpty()) {  // teeth not found
				System.out.println("createTeethFromLibrary() - no teeth found in library");
			}
			th.setTeethPoints(item);
		}

		System.out.println("createTeethFromLibrary() done: "+th.getUUID() );
	}
	
	/***
	 * Adjust location based on intra image position
	 * 
	 * @param th
	 * @param thc
	 */
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController thc) {
		// Converts a face-photo teeth holder into intra photo coordinates. The intra offset is
		// removed, the result divided by the intra scale, rotated by the intra angle and moved to
		// the photo centre. With angle 0, offset (500, 300), scale 0.5 and a 1000 x 800 photo,
		// (600, 400) becomes (200, 200), then (700, 600). The holder is scaled by 1 / scale, its
		// caliber multiplied by scale, its type set to 1 and its mask removed.
		if (m_Project == null || m_Project.getShell() == null)
			return;

		Shell shell = (Shell) m_Project.getShell();
		
		System.out.println("adjustTeethHolderToIntraImage()");
		
		// The modified flag is saved here and put back at the end, so the conversion alone does
		// not mark the teeth as edited.
		boolean modified = th.isModified();
		LayerImage faceImg = (LayerImage) shell.getFaceImage();
		LayerImage intraImage = (LayerImage) shell.getIntraImage();
		if ((faceImg == null) || (intraImage == null))
			return;
		BufferedImage originalImg = intraImage.getOriginalImage();
		
		double intraOffsetX = intraImage.getIntraImageOffsetX();
		double intraOffsetY = intraImage.getIntraImageOffsetY();
		double intraImageScale = intraImage.getIntraImageScale();
		double intraImageRotateRad = intraImage.getIntraImageAngle();
		Point2D point = th.getLocation();

		double cosA = Math.cos(intraImageRotateRad);
		double sinA = Math.sin(intraImageRotateRad);

		// Calculate new location based on intra image properties 
		double x = (point.getX() - intraOffsetX)/intraImageScale;
		double y = (point.getY() - intraOffsetY)/intraImageScale;
		double xr = x * cosA - y * sinA + originalImg.getWidth() / 2;
		double yr = x * sinA + y * cosA + originalImg.getHeight() / 2;

		// store calculated point into point2D object
		Point2D.Double pointR = new Point2D.Double(xr, yr);
		
		// Set scale to 1/intra image scale factor. So teeth scale will be equal to intra image scale  
		thc.scale(1.0d/intraImageScale);
		
		// set rotation angle according to intra image angle.
		th.rotate(intraImageRotateRad);
		th.setLocation(pointR);
		thc.calcRotatePoint();


		int faceWidth = faceImg.getWidth();
		int faceHeight = faceImg.getHeight();

		int intraSkullWidth = intraImage.getWidth();
		int intraSkullHeight = intraImage.getHeight();

		double faceScale = faceImg.getScale();
		double intraSkullScale = intraImage.getIntraImageScale();

		System.out.println(String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)", 
				faceWidth, faceHeight, faceScale, intraSkullWidth, intraSkullHeight, intraSkullScale, intraImage.getRotationPointX(), intraImage.getRotationPointY()));
		intraImage.debugIntraDumpInfo();

		double rotAngle = -intraImage.getIntraImageAngle();
		System.out.println("before adjustment: ");
		th.dumpControlPoints2();
		System.out.println("unrotating to angle: "+Math.toDegrees(rotAngle)+ " rad: "+rotAngle);

		// use calibration from intra image and put it into teeth holder
		th.setCaliber(th.getCaliber()*intraSkullScale);
		th.clearCache();

		th.setType(1);    // use a io image, thus use intra image properties and not face image property like move and location
		th.setSmileArea(null);
		
		th.dumpControlPoints2();

		if (modified)
			th.setModified();
		else
			th.clearModified();
	}	
	
	/**
	 * Inverse of adjustTeethHolderToIntraImage. The location is taken relative to the photo
	 * centre, multiplied by the scale, rotated by minus the angle and shifted by the offset. With
	 * the numbers above, (700, 600) gives (200, 200) * 0.5 = (100, 100), then (600, 400) again.
	 * Scale, rotation and caliber are reversed, the type becomes 0, and the shell's smile area
	 * becomes the mask again.
	 */
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController thc) {
		if (m_Project==null || m_Project.getShell()==null) return;
		Shell shell = (Shell)m_Project.getShell();
		
		System.out.println("adjustTeethHolderToFaceImage()");
		boolean wasModified = th.isModified();				
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();
		if (faceImage==null || intraImage==null) return;
		
		intraImage.getIntraImageOffsetX();
		intraImage.getIntraImageOffsetY();
		
		int faceW = faceImage.getWidth();
		int faceH = faceImage.getHeight();

		int w = intraImage.getWidth();
		int h = intraImage.getHeight();
		
		double faceScale = faceImage.getScale();
		double imageScale = intraImage.getIntraImageScale();
		
		BufferedImage image = intraImage.getOriginalImage();
		double offX = intraImage.getIntraImageOffsetX();
		double offY = intraImage.getIntraImageOffsetY();
		double scaleX = intraImage.getIntraImageScale();
		double angle = intraImage.getIntraImageAngle(); 
		
		Point2D locT = th.getLocation();
		
		double cosa = Math.cos(-angle);
		double sina = Math.sin(-angle);
		
		double locX = (locT.getX() - image.getWidth() / 2) * scaleX;  // do image scaling
		double locY = (locT.getY() - image.getHeight() / 2) * scaleX; // do image scaling
				
		Point2D.Double targetLoc = new Point2D.Double
			( locX*cosa-locY*sina+offX
			, locX*sina+locY*cosa+offY
			);
		
		thc.scale(scaleX);
		th.rotate(-angle);
		
		th.setLocation(targetLoc);
		thc.calcRotatePoint();
		
		String dbg = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)"
							, faceW, faceH, faceScale
							, w, h, imageScale
							, intraImage.getRotationPointX(), intraImage.getRotationPointY()
							);
		
		System.out.println(dbg);
		intraImage.debugIntraDumpInfo();
		
		th.clearCache();
		// Dividing by the intra scale reverses the multiplication done when converting to intra
		// coordinates.
		th.setCaliber(th.getCaliber() / imageScale);
		th.setType(0);
		th.setSmileArea(shell.getSmileArea());
		
		if (wasModified) {
			th.setModified();
		} else {
			th.clearModified();				
		}		
	}
	
	/**
	 * Matches the teeth holder to the selected image. When the teeth holder button is not
	 * selected, it also disconnects the teeth controller that the conversion used.
	 */
	private void adjustTeethHolderImageMode() {
		if (m_Project==null || m_Project.getShell()==null) return;
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage imgFace = (LayerImage)shell.getSelectedImage();
		TeethHolderController thc = m_TeethHolderController;
				
		adjustTeethHolderImageMode(imgFace,thc,th);
		if (!getButtonState(MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER)) {
			onDisableController(thc, m_TeethContollerPaintListener);
			if (thc!=null) thc.unregister();
		}		
	}

	/**
	 * The image type and holder type decide the direction. An intra photo with a face holder
	 * converts to intra coordinates. Any other image with an intra holder converts back to face
	 * coordinates. Matching pairs stay as they are. A controller made only for the conversion is
	 * unregistered and removed from the holder afterwards.
	 */
	private void adjustTeethHolderImageMode(LayerImage image, TeethHolderController thc, TeethHolder th) {

		ImageControl ic = getImageControl();
		
		if (th == null) {
			return;
		}

		int intraMode = 0;
		
		// temporary controller for the adjustment, removed afterwards
		
		if (thc==null) {
			intraMode = 1;
			thc = new TeethHolderController(ic, th);
			thc.setViewScale(ic.getZoomFactor());
			th.setContoller(thc);
		}

		if (image!=null && thc!=null) {
			if (image.getType() == IImage.TYPE_INTRA) {
				if (th.getType() == 0) {
					adjustTeethHolderToIntraImage(th, thc);
				}
			} else {
				if (th.getType() == 1) {
					adjustTeethHolderToFaceImage(th, thc);
				}
			}
			
			if (intraMode==1) {
				thc.unregister();
				th.setSelected(false);
				th.setContoller(null);
				thc = null;
			}
		}
	}


	
	/**
	 * Brings the teeth holder into face coordinates before saving or deleting, through a temporary
	 * controller when none is active. The modified flag is put back afterwards so the conversion
	 * does not count as a change.
	 */
	private void adjustTeethHolderImageModeToFaceImage() {
		if (m_Project==null || m_Project.getShell()==null) return;
		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController thc = m_TeethHolderController;
		
		if (th == null || ic == null || ic.getImageView()==null) { 
			return;
		}

		boolean wasModified = th.isModified();
		
		// temporary controller for the adjustment, removed afterwards
		
		boolean intraMode = false;
		if (thc==null) {
			thc = new TeethHolderController(ic, th);
			thc.setViewScale(ic.getZoomFactor());
			th.setContoller(thc);
			intraMode = true;
		}
		
		LayerImage imgFace = (LayerImage)shell.getFaceImage();
		
		if (imgFace!=null && thc!=null) {
			if (imgFace.getType() == IImage.TYPE_INTRA) {
				if (th.getType() == 0) {
					adjustTeethHolderToIntraImage(th, thc);
				}
			} else {
				if (th.getType() == 1) {
					adjustTeethHolderToFaceImage(th, thc);
				}
			}
			
			if (wasModified) {
				th.setModified();
			} else {
				th.clearModified();				
			}

			if (intraMode) {
				thc.unregister();
				th.setSelected(false);
				th.setContoller(null);
				thc = null;
			}
			
			ic = getImageControl();
			ic.repaint();
		}
	}
	
	
	
	
	
	
	
	/**
	 * Uses the smile area, if any, as mask of the teeth holder and re-registers the teeth painter.
	 * Each view button is set to whether its item exists.
	 */
	private void checkForMask() {
		if (m_Project==null || m_Project.getShell()==null) return;
		
		Shell shell = (Shell)m_Project.getShell();
		SmileArea sa = shell.getSmileArea();
		TeethHolder th = shell.getTeethHolder();
		if (th!=null) {
			th.setSmileArea(sa);
		}
		
		showTeeth(true);
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, sa!=null);
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, th!=null);
	}
	
	
	
	
	
	
	/**
	 * true always builds a new painter for the current teeth holder and drops the previous one, so
	 * the painter follows the holder even after it was replaced. false only removes it. The teeth
	 * holder view button follows b in both cases.
	 */
	private void showTeeth(boolean b) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		
		if (b) {
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			if (th!=null) {
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
			}
		} else {
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
		}
		
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER, b);
		ImageControl ic = getImageControl();
		ic.repaint();
	}
	
	/**
	 * Only hiding happens here; showing the smile area is left to onSmileArea, which registers its
	 * painter.
	 */
	private void showSmile(boolean b) {
	
		if (!b) {
			if (m_SmileAreaPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
		}
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, b);
		ImageControl ic = getImageControl();
		ic.repaint();
	}
	
	 
	
	/**
	 * The flag is true only when the project's current shell has a selected layer with a decoded
	 * image and CImage, and the image control's view has a CImage too. In black mode the fade box
	 * panel is linked to the view while an image is open and unlinked otherwise.
	 */
	private void setImageOpen() {
		boolean imageOpen = (m_Project!=null && m_Project.getShell()!=null);
		if (imageOpen) {
			Shell shell = (Shell)m_Project.getShell();
			if (shell==null) imageOpen = false;
			if (imageOpen) {
				LayerImage lImage = (LayerImage)shell.getSelectedImage();
				if (lImage==null || lImage.getDecodedImage()==null || lImage.getDecodedImage().getCImage()==null) {
					imageOpen = false;
				}
			}
			if (imageOpen) {
				ImageControl ic = getImageControl();
				if (ic==null || ic.getImageView()==null || ic.getImageView().getCImage()==null ) {
					imageOpen = false;
				}
			}
		}
		if (FadeBoxPanel.m_BlackMode) {
			if (imageOpen) {
				System.out.println("setImageOpen: yes " + imageOpen);
				ImageControl ic = getImageControl();
				if (ic!=null) {
					m_FadeBoxPanel.setLinkedImageView(ic.getImageView(), 2);
				}
			} else {
				m_FadeBoxPanel.setLinkedImageView(null, 0);
			}
		}		
		System.out.println("setImageOpen: " + imageOpen);
		m_ImageOpen = imageOpen;				
	}
	protected boolean isImageOpen() {
		return m_ImageOpen;
	}
	
	/**
	 * mode 1 creates the smile area when the shell has none and starts editing it. The teeth
	 * painter is removed, and a smile area painter and a ControlWithPointsController are
	 * registered. The controller gets a caliber. Every mode links the teeth holder to the area and
	 * sets m_SmileAreaControl from m_Control.
	 */
	protected void onSmileArea(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage lImage = (LayerImage)shell.getSelectedImage();
		SmileArea sa = shell.getSmileArea();
		boolean centeredOnImage = false;
		
		if (lImage==null) return;
		
		boolean isCalib = false;		
		CImage cimage = lImage.getDecodedImage().getCImage(); 

		double calib = cimage.getCalibScale();
		if (!cimage.isCalibrated()) {
			calib = (float)lImage.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: " +  calib);
		} else {
			isCalib = true;
			System.out.println("got cimage calib: " +  calib);
		}
		
		if (mode == 1) {
			// Smile areas are edited on face photos only; on an intra selection it returns before
			// anything changes.
			if (lImage.getType()==IImage.TYPE_INTRA) {
				System.out.println("not supported for intra image");
				return;
			}
			
			if (m_TeethContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			
			if (sa == null) {
				System.out.println("Create new SmileArea()");
				sa = new SmileArea(null);
				
				// Locate rotatePoint/ smile Area arc center to origin of teeth holder rotation center.
				// and set smile area scale a bit bigger to teeth holder.
				
				boolean imagePositionDone = false;
				
				// Placement order: on the teeth centre, else on the intra photo, else at the view
				// centre. Only the view-centred case is prescaled later.
				if (th!=null) {
					Point2D teethCenterLocation = th.getTeethCenterLocation();
					System.out.println(" setLocation to TeethHolder location: " + teethCenterLocation.getX() + "," + teethCenterLocation.getY());
					sa.setLocation(teethCenterLocation);

					double thWidth = th.getWidth();
					thWidth = thWidth * 1.2;
					
					Rectangle2D smileRectangle = sa.getBounds2D();					
					
					double smileWidth = smileRectangle.getWidth();
					double smileHeight= smileRectangle.getHeight();

					// The area is sized to 1.2 times the teeth width. Teeth 200 wide and an area
					// 120 wide give F = 240 / 120 = 2. F is also stored as the initial scale.
					double F = thWidth / smileWidth;
					
					sa.setLocation(teethCenterLocation.getX(),teethCenterLocation.getY());
					System.out.println(" setScale th.Width :" + thWidth + ", smile.width: " + smileWidth + " , thScale: " + F);
					sa.scale(F);
					sa.setInitialScale(F);
					centeredOnImage = false;
					imagePositionDone  = true;
				}
				
				if (!imagePositionDone) {
					System.out.println("using intra image location on face");
					LayerImage intra = (LayerImage)shell.getIntraImage();
					if (intra!=null) {
						double scale = intra.getIntraImageScale();
						double targetX = intra.getIntraImageOffsetX();
						double targetY = intra.getIntraImageOffsetY();
						// Like the teeth, the area drops a quarter of the scaled intra height
						// below the intra offset, and F makes it as wide as the scaled intra
						// photo.
						targetY = targetY + ((scale * intra.getHeight()) / 4.0);
						
						Rectangle2D smileRectangle = sa.getBounds2D();					
						
						double smileWidth = smileRectangle.getWidth();
						double smileHeight= smileRectangle.getHeight();

						double F = (scale *intra.getWidth()) / smileWidth;
						
						sa.setLocation(new Point2D.Double(targetX, targetY));
						sa.scale(F);
						sa.setInitialScale(F);
						centeredOnImage = false;
						imagePositionDone = true;						
					}
				}
				
				if (!imagePositionDone) {
					Rectangle r = ic.getBounds();
					Point off = ic.getImageView().getOffset();
					double vScale = ic.getZoomFactor(); 
	
					// View centre in image pixels, computed the same way as in
					// onTeethHolderCreate.
					int viewCenterX = (int)(( (-off.x) + r.getWidth() / 2.0) / vScale + 0.5);
					int viewCenterY = (int)(( (-off.y) + r.getHeight()/ 2.0) / vScale + 0.5);
					
					System.out.println(" setLocation to center of image: " + viewCenterX + "," + viewCenterY);
					sa.setLocation(new Point2D.Double(viewCenterX,viewCenterY));
					centeredOnImage = true;
					imagePositionDone = true;
				}
				
				m_Project.getShell().addControls(sa);
			}
			
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;				
			}
			// The painter is rebuilt each time so it refers to the area of this shell.
			m_SmileAreaPaintListener = new ImagePaint(shell, ic, sa); 
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, ZORDER_SMILEAREA);
			
			sa.setVisible(true);
						
			ControlWithPointsController controller = 
				new ControlWithPointsController(ic,sa);
			sa.setContoller(controller);
			
			// Only a view-centred area is prescaled. Areas placed on the teeth or intra photo
			// already carry their scale F.
			if (isCalib) {								
				System.out.println("Prescale to calib:" + calib + "");

				controller.setCaliber(calib);
				
				if (centeredOnImage) {
					sa.preScale();
				}

				controller.setScale(sa.getScale());
				controller.setDotScale(2.0);

			} else {
				// approximate calibration from the image width
				double imageScale = (ic.getImageView().getImageWidth() / 3) / 300.0;
				double calibApprox = (1.0 / (10.0 * imageScale));
				

				System.out.println("Prescale to imageScale:" + imageScale + " setCaliber: " + calibApprox  + "");

				controller.setCaliber(calibApprox * 2);
				
				if (centeredOnImage) {
					sa.preScale();
				}
				
				controller.setScale(sa.getScale());
				controller.setDotScale(2.0);
				
			}
			

			// The area becomes the control being edited, so the next tool finishes it and onDelete
			// recognises it.
			m_Control = sa;
			m_Controller = controller;

			m_SmileAreaController = controller;
			// The controller painter is registered at ZORDER_SMILEAREA_CONTROLLER, the highest
			// layer, above the teeth controller.
			onEnableController(ic,m_Controller, ZORDER_SMILEAREA_CONTROLLER);
			
			ic.getImagePanel().repaint();
			
			shell.setModified();
		}
		
		
		if (th!=null) {
			th.setSmileArea(sa);
		}
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);
		
		m_SmileAreaControl = m_Control;

	}
	
	
	/**
	 * Switches the smile area mask of the teeth on (mode 1) or off; the smile area itself is
	 * neither added nor removed. Switching off while no teeth controller exists also clears the
	 * teeth holder button.
	 */
	protected void onSmileAreaLine(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		ImageControl ic = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		
		if (mode == 1) {
			System.out.println("onSmileAreaLine on");

			SmileArea sa = shell.getSmileArea();
			TeethHolder th = shell.getTeethHolder();
			
			if (th!=null) {
				th.setSmileArea(sa);
			}
			
		} else {			
			System.out.println("onSmileAreaLine off");

			TeethHolder th = shell.getTeethHolder();
			if (th!=null) {
				th.setSmileArea(null);
			}
			
			if (m_TeethHolderController == null) {				
				m_ImageFrame.setTeethHolderButtonState(false);
			}
						
		}
		ic.getImagePanel().repaint();
		
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, mode==1);
		setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);			
	}
	
	
	/**
	 * Shows or hides the intra-oral overlay. The full-size intra photo is fetched first and the
	 * layer visibility follows mode. Mode 1 on a face photo creates the overlay once at the stored
	 * intra position and re-registers its painter. Otherwise the painter and the overlay object
	 * are dropped, and the intra view and teeth holder buttons are cleared.
	 */
	private void onShowIntraOral(int mode) {
		if (m_Project==null || m_Project.getShell()==null) return;		
		Shell shell = (Shell)m_Project.getShell();		
		ImageControl ic = getImageControl();

		LayerImage lImageIntra = (LayerImage)shell.getIntraImage();
		LayerImage lImage = (LayerImage)shell.getSelectedImage();
		
		// Without an intra layer nothing changes, not even the buttons.
		if (lImageIntra == null) return;

		if (m_ImagingService!=null) {
			System.out.println("onShowIntraOral - Loading full size iamge");
			m_ImagingService.getFullSizedImage(lImageIntra.getDecodedImage());
		}
		lImageIntra.setVisible(mode==1);
		System.out.println("onShowIntraOral - intra is visible: " + lImageIntra.isVisible());

		if (mode==1 && lImage!=null && lImage.getType() == IImage.TYPE_FACE) {
			
			if (m_IntraControl==null) {

				m_IntraControl = new IntraImageOverlay(ic, lImageIntra.getOriginalImage());
				((IntraImageOverlay)m_IntraControl).restoreIntraPosition(lImageIntra);
				// A new overlay takes the intra slider value; an existing overlay keeps the
				// transparency it already has.
				m_IntraControl.setTransparency(m_TransparencySlider2.getValue());
			}
			
			if (m_IntraContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraContolPaintListener = null;
			}
			
			if (m_IntraContolPaintListener==null) {
				m_IntraContolPaintListener = new ImagePaint(shell, ic, m_IntraControl);
				m_ImageControlHandler.registerPaintListener(m_IntraContolPaintListener, ZORDER_INTRAORAL);
				System.out.println("onShowIntraOral - registerPaintListener ZORDER_INTRAORAL");
			}
			
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA, true);
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);
			
		} else {
			
			if (m_IntraContolPaintListener!=null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
				System.out.println("onShowIntraOral - unregisterPaintListener ZORDER_INTRAORAL");
			}

			setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA, false);
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, true);
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER, false);
		}

		ic = getImageControl();
		ic.repaint();		
	}
	
	
	private void createFadePanel() {
		m_FadePanel = new JPanel();
		m_FadePanel.setLayout(new BoxLayout(m_FadePanel, BoxLayout.X_AXIS));
		m_FadePanel.setOpaque(false);
	}
	
	/**
	 * Builds one PseudoButtonPanel per title with its index as id, so the action receives 0, 1,
	 * ... as event ids. descriptions and icons are read by the same index and need at least
	 * titles.length entries. An empty titles array fails at buttons[0]. Every button gets the
	 * first one's preferred height and a width of 9999 so BoxLayout stretches it.
	 */
	public void createTaskPanel(JPanel panel, String[] titles, String[] descriptions, Icon[] icons, AbstractAction action) {
		PseudoButtonPanel[] buttons = new PseudoButtonPanel[titles.length];
		for (int i=0; i<titles.length; i++) {
			buttons[i] = new PseudoButtonPanel(null, i, action, icons[i], titles[i], descriptions[i]);
		}
		
		// let the buttons stretch horizontally
		Dimension maxSize = buttons[0].getPreferredSize();
		maxSize.width = 9999;
		for (PseudoButtonPanel button : buttons) {
			button.setMaximumSize(maxSize);
		}
		for (PseudoButtonPanel button : buttons) {
			panel.add(button);
		}
	}


	/**
	 * Snapshot of the teeth and intra slider values taken before an intra-oral import, restored
	 * when the alignment ends.
	 */
	private class SimulationSettings {
		public int transparency;
		public int[] teethcolors;
		public int simtransparency;
		public int simtemperature;
		public int intratransparency;

		@Override
		public String toString() {
			return String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d", 
				transparency , intratransparency, simtransparency, simtemperature);
		}

	}

	/**
	 * One title is passed, so createTaskPanel builds a single button with id 0, which calls
	 * onImportButton.
	 */
	public void createImportTasksPanel(JPanel pnl) {
		final int CMD_IMPORT_IMAGE = 0;
		final int CMD_IMPORT_CASE = 1;
		createTaskPanel(pnl, new String[] { ResImg.L_IMPORT }, new String[] { null, null }, new Icon[] { ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import.png") }, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {

				switch (e.getID()) {
				case CMD_IMPORT_IMAGE:
					onImportButton();
					break;
				case CMD_IMPORT_CASE:
					onImportXML();
					break;
				}
			}
		});
	}

	/**
	 * Opens a file chooser filtered to jpg, tif, png and bmp, with the system look and feel only
	 * while it is open. Returns the absolute path of the first chosen file, or null when nothing
	 * is chosen. fileName only preselects a file.
	 */
	public String selectFileRx(String fileName) {

		File selectedFile = null;
		if (fileName != null)
			selectedFile = new File(fileName);

		UITools.setSystemLookAndFeel();
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");

		File[] files = UITools.openFileChooser(m_App.getMainFrame(), filter, selectedFile, null, null, false, true, false, false, true, true);
		Object oldc = null;
		UITools.setRomexisLookAndFeel();

		if (files != null && files.length > 0) {
			files[0].getAbsolutePath();
			return files[0].getAbsolutePath();

		}
		return null;
	}

	/**
	 * Save dialog that starts in the folder stored under this class's preferences node. The
	 * returned path is written back under the same key. A cancelled dialog returns an empty
	 * string.
	 */
	public String selectExportFile(String fileName) {
		UITools.setSystemLookAndFeel();
		String path = "";
		Preferences prefs = java.util.prefs.Preferences.userRoot().node(this.getClass().getName());
		JFileChooser jfc = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jfc.setDialogTitle("SmileDesign image export to file");
		jfc.setApproveButtonText("OK");

		{

			jfc.addChoosableFileFilter(new FileFilter() {

				String description = "Image Files (*.PNG, *;JPG)";
				String extension = "png, jpeg, jpg, bmp";
				@Override
				public String getDescription() {
					return description;
				}

				@Override
				public boolean accept(File f) {
					if (f == null) {
						return false;
					}
					if (f.isDirectory()) {
						return true;
					}

					// extension holds a comma separated list of accepted suffixes
					String name = f.getName().toLowerCase();
					for (String ext : extension.split(",\\s*")) {
						if (name.endsWith("." + ext)) {
							return true;
						}
					}
					return false;
				}

			});
		}

		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			path = jfc.getSelectedFile().getAbsolutePath();
		}
		UITools.setRomexisLookAndFeel();
		prefs.put("Romexis.SmileDesign.LastUsedFolder", path);

		return path;
	}

	/**
	 * Ends the controller being edited, then asks for a file. A path ending in zip, in any case,
	 * imports a case archive; any other file is read as a face photo. The open-image flag is
	 * recomputed at the end.
	 */
	private void onImportButton() {
		finishCurrentControl();
		String path = selectFileRx(null);
		if( path == null)
			return; 

		String suffix ="";
		// A path without a dot gives an empty suffix and is treated as a photo.
		int idx = path.lastIndexOf('.');
		if( idx >= 0) {
			suffix = path.substring(idx+1);
		}

		
		if (path == null || suffix == null) {
			return;
		}

		if (suffix.toLowerCase().compareTo("zip") == 0) {
			onImportCasefile(path);
		} else {
			onImportFacePhoto(path);
		}
		setImageOpen();
	}

	/**
	 * The project is saved before the import so the reload that follows starts from stored data.
	 * When the cloud panel returns a case, the timer-driven loadSmileImages picks up its images.
	 */
	private void onImportCasefile(String fname) {
		
		// first, ensure we have latest project saved..
		saveProjectToDatabase();
		
		File file = new File(fname);
		System.out.println("SmileDesign::onImportCasefile - waiting for images");
		CloudManagementTabPanel cmb = new CloudManagementTabPanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), m_Panel);
		Object ccase= cmb.importCloudCaseZip(file, m_Patient, true);
		if( ccase != null) {
			loadSmileImages();
		}
	}

	/**
	 * Reads the file with the format taken from its extension and stores it as a smile photo
	 * through the database helper. On success it goes into a new shell and to the imaging module,
	 * the project is re-sorted and the photo selected and zoomed to fit. A read error only resets
	 * the cursor and leaves image null, so nothing is added. loadSmileImages runs in every case.
	 */
	private void onImportFacePhoto(String path) {
		BufferedImage image = null;

		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				try {

					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					long start_time = java.lang.System.currentTimeMillis();
					String sFormat = "";
					int idx = path.lastIndexOf('.');
					if( idx >= 0) {
						sFormat = path.substring(idx+1);
					}
					image = IpFile.readAsBufferedImage(path, sFormat);
					if( image != null) {
						java.lang.System.out.println( " READING IMAGE (" + image.getWidth() + "," + image.getHeight() +")");
					}
					
					long elapsed_time = java.lang.System.currentTimeMillis() - start_time;
					java.lang.System.out.format("image loaded in %ds\n", (int) (elapsed_time / 1000));

					// work on a separate copy of the loaded image
					image = ImageTools.createCopy(image);

					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				} catch (final Exception ex) {
					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

		if (image != null) {

			int indx = -1;
			// The first import creates the project and hands it to the browser.
			if (m_Project == null) {
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}
			final LayerImage layerImage = new LayerImage(image);
			layerImage.setType(IImage.TYPE_FACE);
			layerImage.updateDisplayImage();
			CDecodedImage dimage = layerImage.getDecodedImage();
			CImage cimage = dimage.getCImage();			
			cimage.setSmileDesignSmilePhotoImage();
			
			// When the save fails, the layer stays out of the project, but the selection below
			// still runs on the current project image.
			CImage saved_image = m_DB.saveImage(cimage);

			if (saved_image != null) {
				java.lang.System.out.println("onImportFacePhoto - createShell");
				Shell currentShell = (Shell) m_Project.createShell();
				currentShell.addImage(layerImage);

				java.lang.System.out.println("onImportFacePhoto - new shell index: "
						+ currentShell.getIndex());
				update2DModule(dimage); // dimage included in layerImage...
				sortAllByDateDesc();
				updateImageBrowserUI();
				currentShell.setModified();
			} else {
				java.lang.System.out.println("onImportFacePhoto - image save to DB failed");

			}

			ImageControl ic = getImageControl();

			onSelectImage(m_Project.getImageIndex());
			ic.zoomToFit();
		}		
		loadSmileImages();
	}

	/**
	 * Adds the image to the imaging module so it appears there too. The service must be the XRay
	 * module; null is skipped.
	 */
	private void update2DModule(CDecodedImage image) {
		XRayModule xray2D = (XRayModule) m_App.getServiceProvider(IImagingServices.class);
		if( xray2D != null) {
			xray2D.addImage(image);
		}
	}
	
	/**
	 * Reads the current values from the teeth holder and the intra layer and falls back to the
	 * sliders when either is missing. Teeth colours are only recorded from a holder. Nothing is
	 * read while the project has no shell.
	 */
	private void storeSimulationSettings(SimulationSettings settings) {

		Shell currentShell = (Shell) m_Project.getShell();

		if (currentShell != null) {

			final TeethHolder teeth = currentShell.getTeethHolder();
			if (teeth != null) {
				settings.transparency = teeth.getTransparency();
				settings.simtemperature = teeth.getSimTemp();
				settings.simtransparency = teeth.getSimTransparency();
				settings.teethcolors = teeth.getToothShades();

			} else {
				settings.transparency = m_TransparencySlider.getValue();
				settings.simtemperature = m_SimTempSlider.getValue();
				settings.simtransparency = m_SimTransparencySlider.getValue();
			}

			final LayerImage layer = (LayerImage) currentShell.getIntraImage();
			if (layer != null) {
				settings.intratransparency = layer.getTransparency();
			} else {
				settings.intratransparency = m_TransparencySlider2.getValue();
			}
			java.lang.System.out.println("storeSimulationSettings : " + settings);
		}
	}

	/**
	 * Writes a snapshot back to the teeth holder, intra layer and sliders. An intra transparency
	 * of 0 is not applied to the layer, though the slider is still set to it. While an image is
	 * open, the slider listeners write the same values to the holder again and mark the shell
	 * modified.
	 */
	private void restoreSimulationSettings(SimulationSettings settings) {

		if (settings != null) {
			java.lang.System.out.println("restoreSimulationSettings : " + settings);
			Shell currentShell = (Shell) m_Project.getShell();
			if (currentShell != null) {
				final TeethHolder teeth = currentShell.getTeethHolder();
				if (teeth != null) {
					teeth.setTransparency(settings.transparency);
					teeth.setSimTransparency(settings.simtransparency);
					teeth.setSimTemp(settings.simtemperature);
				}

				final LayerImage intraImage = (LayerImage) currentShell.getIntraImage();
				if (intraImage != null) {
					if (settings.intratransparency > 0)
						intraImage.setTransparency(settings.intratransparency);
				}

				m_TransparencySlider.setValue(settings.transparency);
				m_TransparencySlider2.setValue(settings.intratransparency);

				m_SimTempSlider.setValue(settings.simtemperature);
				m_SimTransparencySlider.setValue(settings.simtransparency);
			}
		}
	}

	/**
	 * Starts aligning an intra-oral photo over the face photo. State 0 only clears the button.
	 * With state 1 the current controller is finished and the view position saved. The existing
	 * intra layer is reused, or a new one is read from a file, stored in the database as a child
	 * of the face photo and added to the shell. A RotateAndScaleController then places it, and its
	 * event with id 1 ends the alignment.
	 */
	private void onImportIntraImage(int state) {

		// While this is true the teeth are drawn as an outline during alignment and restored when
		// it ends.
		final boolean SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE = true;

		if (m_SmileAreaPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
			m_SmileAreaPaintListener = null;
		}

		if (m_Controller != null) {
			finishCurrentControl();
		}

		saveImageViewPosition();

		if (state == 0) {
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_INTRAIMAGE, false);
			java.lang.System.out.println("onImportIntraImage: done");
			return;

		}

		// A project created here has one empty shell, which the selected image check below needs.
		if (m_Project == null) {
			m_Project = new Project(this);
			final Shell currentShell = (Shell) m_Project.createShell();
			m_ProjectImageBrowser.setProject(m_Project);

		}

		final Shell currentShell = (Shell) m_Project.getShell();

		// Intra photos cannot take another intra photo.
		if (currentShell.getSelectedImage().getType() == IImage.TYPE_INTRA) {
			java.lang.System.out.println("not supported for intra image");
			return;
		}

		LayerImage face = (LayerImage) currentShell.getFaceImage();
		// Intra photos need a face photo as parent; without one the button is cleared.
		if (face == null) {
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_INTRAIMAGE, false);
			return;
		}
		
		LayerImage layer = (LayerImage) currentShell.getIntraImage();
		BufferedImage image = null;
		String fName = null;
		if (layer != null) {
			java.lang.System.out.println("onImportImage - intra image aleady exits");
		} else  {
			java.lang.System.out.println("onImportImage - load intra image");
			fName = selectFileRx(null);
		}

		// Slider values are saved before the alignment changes transparency, so the listener can
		// restore them.
		SimulationSettings ss = new SimulationSettings();
		final TeethHolder teeth = currentShell.getTeethHolder();
		storeSimulationSettings(ss);

		boolean bLoadFile = (layer == null);

		// A cancelled file chooser with no existing layer ends the import.
		if (fName == null && layer == null) {
			setButtonState(MainImageFrame.BTN_SMILEDESIGN_INTRAIMAGE, false);
			return;
		}

		if (fName != null) {
			try {
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				String sFormat = "jpg";
				int idx = fName.lastIndexOf('.');
				// The extension counts only when its dot follows the last path separator, so a
				// path like dir.v2/photo falls back to jpg.
				if( idx > Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\')) )
					sFormat = fName.substring(idx+1);
				
				long start_time = java.lang.System.currentTimeMillis();
				image = IpFile.readAsBufferedImage(fName,sFormat);
				image = ImageTools.createCopy(image);
				long elapsed_time = java.lang.System.currentTimeMillis() - start_time;
				java.lang.System.out.format("image loaded in %ds\n", (int) (elapsed_time / 1000));

				
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} catch (final Exception ex) {
				ex.printStackTrace();
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		final ImageControl ic = getImageControl();

		int id = face.getDecodedImage().getCImage().getImageID();

		// Any shown overlay is removed so it does not paint over the photo being aligned.
		if (m_IntraContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
			m_IntraControl = null;
			m_IntraContolPaintListener = null;
		}

		BufferedImage thumb = null;

		if (bLoadFile) {
			// A new layer needs a readable image; a failed read ends here before any controller is
			// created.
			if (image == null) {
				return;
			}
			java.lang.System.out.println("Creating new IntraImage");
			CImage cimage = null;
			layer = new LayerImage(image);
			layer.setType(IImage.TYPE_INTRA);
			layer.setParentImage(face);
			// The layer starts at 50 and is set to 100 below for the alignment.
			layer.setTransparency(50);
			
			// A round 120 pixel thumbnail of the new photo is made for the browser.
			thumb = ImageTools.createRoundIconImage(image,  120);
			
			CImage parent_cimage = layer.getParentImage().getDecodedImage().getCImage();
			cimage = layer.getDecodedImage().getCImage();
			
			cimage.setSmileDesignIntraPhotoImage(parent_cimage.getImageID()); // parent imageId
			// The parent face photo's id is stored twice: through the intra marker and as the
			// parent photo attribute.
			cimage.replaceAttribute(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID, id);
			storeSimulationSettings(ss);
			ImageInfo ii = cimage.getImageInfo();
			
			
			// The photo is encoded as PNG bytes before it is saved, whatever format the file had.
			String sFmt = "png";
			ii.setImageFormat(sFmt);
			byte[] arr = null;
			try {
				arr = ImageTools.getImageAsByteArr(image, ii.getImageFormat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			cimage.setImageArr( arr);
			System.out.println("onImportIntraImage: imageid: " + cimage.getImageID());
			CImage saved_image = m_DB.saveImage(cimage);
			cimage.updateContents(saved_image);
			
			// Only a saved photo joins the shell and the imaging module; a failed save is logged
			// and alignment still starts.
			if( saved_image != null) {
				System.out.println("onImportIntraImage: saved imageid: " + saved_image.getImageID());
				update2DModule(layer.getDecodedImage());
				BufferedImage tnail = thumb;
				
				System.out.println("IntraImage : saved imageId: " + cimage.getImageID() + " parentId: " + face.getDecodedImage().getImageID());
				java.lang.System.out.println("IntraImage pos:" + layer.getDebugIntraDumpInfo());

				currentShell.addImage(layer,tnail, false);
				updateImageBrowserUI();
			} else {
				System.out.println("IntraImage : save to DB failed imageId: " + cimage.getImageID() + " parentId: " + face.getDecodedImage().getImageID());
			}
			
			SmileDesignAnnotation.updateIntraAnnotations(layer);
		} else {
			System.out.println( "Adjusting existing IntraImage");
		}

		// The layer is fully opaque while aligning. The slider value is applied to it again when
		// alignment ends.
		layer.setTransparency(100 );
		m_TransparencySlider2.setValue(100);

		m_Controller = new RotateAndScaleController(ic, layer);
		((RotateAndScaleController) m_Controller).setView(ic);
		((RotateAndScaleController) m_Controller).setShell(currentShell);
		((RotateAndScaleController) m_Controller).setViewScale(ic.getZoomFactor());
		
		// Only a new layer gets an initial scale and position; an existing layer restores its
		// stored intra position.
		if( bLoadFile) {
		((RotateAndScaleController) m_Controller).preScale(); // initial scale and angle, relative to current view zoom-factor

		if( teeth != null) {
			Point2D tloc = teeth.getTeethCenterLocation();
			((RotateAndScaleController) m_Controller).setLocation(tloc);
			System.out.println("Using teeth position for IO alignment");
			
			// The photo is sized to 1.2 times the teeth width. Teeth 250 wide and a 1500 pixel
			// photo give 300 / 1500 = 0.2.
			double thWidth = teeth.getWidth() * 1.2;
			double imgScale = image.getWidth();
			double thScale = thWidth / imgScale;
			
			System.out.println(" setScale th.Width :" + thWidth + ", img.width: " + imgScale + " , thScale: " + thScale);
			((RotateAndScaleController) m_Controller).setInitialScale(thScale);
		} else {
			SmileArea smileArea = currentShell.getSmileArea();
			if( smileArea != null) {
				Point2D viewSmileAreaPos = smileArea.getLocation(); 
				((RotateAndScaleController) m_Controller).setLocation(viewSmileAreaPos);
				System.out.println("Using SmileArea position for IO alignment");
				double smileWidth = smileArea.getBounds2D().getWidth();
				double imgScale = image.getWidth();
				// Without teeth the photo is sized to the smile area width: an area 300 wide and a
				// 1500 pixel photo give 0.2.
				double thScale = smileWidth / imgScale;
				
				System.out.println(" setScale smile.Width :" + smileWidth + ", img.width: " + imgScale + " , thScale: " + thScale);
				((RotateAndScaleController) m_Controller).setInitialScale(thScale);

			} else {
				System.out.println("Using imageview Position for IO alignment");
				
				// Without teeth or smile area the photo goes to the view centre in image pixels,
				// computed as in onTeethHolderCreate.
				int image_width = ic.getImageView().getImageWidth();
				int image_height = ic.getImageView().getImageHeight();
				
				Rectangle  itemViewBounds = ic.getBounds();
				
				Point view_offset =  ic.getImageView().getOffset();
				
				double zoom_factor = ic.getZoomFactor();
				double viewWidth = itemViewBounds.getWidth();
				double center_x = viewWidth / 2;

				// view center converted to image coordinates
				int locX = (int)((center_x + (-view_offset.x) ) / zoom_factor + 0.5);
				double view_h = itemViewBounds.getHeight();
				double center_y = view_h / 2;
				int locY = (int)((center_y + (-view_offset.y)) / zoom_factor + 0.5);
	
				java.lang.System.out.println(" setLocation: " + locX + "," + locY);
				((RotateAndScaleController) m_Controller).setLocation(new Point2D.Double(locX, locY));
			}
		} 
		} else
			((RotateAndScaleController) m_Controller).restoreIntraPosition();
			
		// Final copies let the listener reach the saved settings, thumbnail, layer, shell and
		// holder after this method returns.
		final SimulationSettings simulationSettinsBeforeIOImport = ss;
		final BufferedImage tnail = thumb;
		final LayerImage intraImageFinal = layer;
		final Shell currShell = currentShell;
		final boolean bCreating = bLoadFile;
		final TeethHolder thHolder = teeth;
		
		
		((RotateAndScaleController) m_Controller).addListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Event id 1 marks the end of alignment; other ids are ignored.
				if (e.getID() == 1) {
					java.lang.System.out.println("IntraImage scaling done!");
					
					System.out.println("IntraImage scaling done! - bounds: "
							+ getImageControl().getBounds());

					// The last controller location is kept in m_IntraOffset before the controller
					// is finished.
					m_IntraOffset = ((RotateAndScaleController) m_Controller).getLocation();

					java.lang.System.out.println("m_IntraOffset: " + m_IntraOffset.getX() + ","
							+ m_IntraOffset.getY() + " angle: " + intraImageFinal.getIntraImageAngle() + " deg: " + Math.toDegrees(intraImageFinal.getIntraImageAngle()) 
							+  "rotationPoint: " + intraImageFinal.getRotationPointX() + "," + intraImageFinal.getRotationPointY() );
					
					
					java.lang.System.out.println("IntraImage Offset: " + intraImageFinal.getOffsetX() + "," + intraImageFinal.getOffsetY());

					// The rotate-and-scale controller is finished before the layer is shown as an
					// overlay and the settings restored.
					finishCurrentControl();

					intraImageFinal.setTransparency(m_TransparencySlider2.getValue());
					currShell.setModified();

					if (bCreating) {
						SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);
						java.lang.System.out.println("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
					}
					onShowIntraOral(1);

					setButtonState(MainImageFrame.BTN_SMILEDESIGN_INTRAIMAGE, false);

					restoreSimulationSettings(simulationSettinsBeforeIOImport);

					intraImageFinal.debugIntraDumpInfo();

					if (SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE && thHolder != null)
						thHolder.setOutlineStyle(false);
				}
			}
		});

		
		// While aligning, the teeth lose their smile area mask and are drawn as a transparent
		// outline. The listener turns the outline off and restoreSimulationSettings brings back
		// the transparency.
		if (SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE && teeth != null) {
			teeth.setSmileArea(null);
			teeth.setOutlineStyle(true);
			teeth.setTransparency(0);
			teeth.setSimTransparency(0);
		}
		
		showTeeth(true); // force to show

		// The alignment controller's painter is registered at ZORDER_ROTATESCALE.
		onEnableController(ic, m_Controller, ZORDER_ROTATESCALE);

		ic.repaint();
		updateImageBrowserUI();
		updateUI();

	}

    /**
     * Four export buttons with ids 0 to 3: image, CAD/CAM, cloud and report.
     */
    public void createExportTasksPanel(JPanel p) {
        AbstractAction actionListener = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                int id = e.getID();
                System.out.println("CLICKID:" + id);
                switch (id) {
                    case 0:
                        onExportImage();
                        break;
                    case 1:
                        onExportCADCAM();
                        break;
                    case 2:
                        onExportCloud();
                        break;
                    case 3:
                        onSaveReport();
                        break;
                }
            }
        };
        createTaskPanel(p,
                new String[]{
                        ResImg.L_IMAGE_EXPORT,
                        ResImg.L_CADCAM_EXPORT,
                        ResImg.L_CLOUD_EXPORT,
                        ResImg.L_CREATE_REPORT
                },
                new String[]{null, null, null, null, null},
                new Icon[]{
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png"),
                        ResImg.loadIcon("icon_export.png")}
                , actionListener);
    }

    /**
     * Replaces the project with the one the database helper imports, starting from the current
     * one, then rebuilds painters and controllers for it.
     */
    protected void onImportXML() {
        System.out.println("onImportXML");
        SmileDesignDB db = new SmileDesignDB();
        db.setApp(m_App);
        m_Project = db.onImportXML(m_Project);
        createProjectControls();
    }

    /**
     * Copies the stored teeth and intra values into the sliders. While an image is open, their
     * listeners write the same values back and mark the shell modified.
     */
    private void setSliderValues() {
        Shell s = (Shell) m_Project.getShell();
        TeethHolder t = s.getTeethHolder();
        if (t != null) {
            m_TransparencySlider.setValue(t.getTransparency());
            m_SimTransparencySlider.setValue(t.getSimTransparency());
            m_SimTempSlider.setValue(t.getSimTemp());
        }
        LayerImage li = (LayerImage) s.getIntraImage();
        if (li != null) {
            m_TransparencySlider2.setValue(li.getTransparency());
        }
    }

    /**
     * Rebuilds editing state after a project import. The sliders get the stored values, and the
     * teeth holder goes through onTeethHolder, which takes the update path because a holder
     * exists. The intra overlay follows its saved visibility. finishCurrentControl runs again at
     * the end so no controller stays active.
     */
    private void createProjectControls() {
        finishCurrentControl();
        setSliderValues();
        Shell s = (Shell) m_Project.getShell();
        TeethHolder t = s.getTeethHolder();
        if (t != null) {
            t.setTeethShapeStyle(m_TeethShapeStyle);
            // -1 is replaced by the standard shape only after it was set on the holder.
            if (m_TeethShapeStyle == -1) {
                m_TeethShapeStyle = MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
            }
            onTeethHolder(1, m_TeethShapeStyle, new String());
        }
        LayerImage li = (LayerImage) s.getIntraImage();
        if (li != null) {
            System.out.println("createProjectControls - intra is visible: " + li.isVisible());
            onShowIntraOral(li.isVisible() ? 1 : 0);
        }
        finishCurrentControl();
        checkForMask();
        updateUI();
    }

    /**
     * Saves first, then sends every image of the current shell to cloud export. Only the first
     * face photo gets a processed image painted with annotations and all overlay painters, and
     * only while a view image is shown. The other images go as they are.
     */
    protected void onExportCloud() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        } else {
            saveProjectToDatabase();
        }
        LinkedList<CDecodedImage> l = new LinkedList<CDecodedImage>();
        boolean dbgShowAnnotations = m_ImageFrame.isShowAnnotations();
        boolean dbgShowMesurements = m_ImageFrame.isShowMesurements();

        ImageControl ic = getImageControl();
        if (ic == null || ic.getImageView() == null || ic.getImageView().getViewImage() == null) {
            System.out.println("no images loaded");
            return;
        }

        System.out.println("onExportCloud(): showAnnotations:" + dbgShowAnnotations + " showMeasurements:" + dbgShowMesurements);
        Shell s = ((Shell) m_Project.getShell());
        boolean first = true;
        for (IImage m : s.getImages()) {
            LayerImage li = (LayerImage) m;
            CDecodedImage di = li.getDecodedImage();
            // only the first image of type 0 gets the control painters drawn on it
            if (m.getType() == IImage.TYPE_FACE && first) {
                ImageControl ic2 = getImageControl();
                if (ic2 != null) {
                    ImageView iv = ic2.getImageView();
                    if (iv != null && iv.getViewImage() != null) {
                        first = false;
                        ImageView iv2 = new ImageView(di);
                        iv2.setShowAnnotationsMode(dbgShowAnnotations);
                        iv2.setShowMeasurementsMode(dbgShowMesurements);
                        BufferedImage b = ImagePaintTools.getPaintedImage(di, iv2);
                        Graphics2D g = b.createGraphics();
                        Rectangle r = new Rectangle(0, 0, b.getWidth(), b.getHeight());
                        g.setClip(0, 0, b.getWidth(), b.getHeight());
                        IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g, r, 1.0);
                        m_ImageControlHandler.imageContolPaint(d);
                        g.dispose();
                        di.setProcessedImage(b);
                    }

                }
            }
            l.add(di);
        }
        System.out.println("onExportCloud: list has " + l.size() + " images. Annotation dump :");
        ((XRayModule) m_ImagingService).onCloudExport(l, true);
    }

    /**
     * Sends one composite of the current view image and all overlays to the phone export. It
     * returns early when no view image is shown.
     */
    protected void onExportIPhone() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        ImageControl ic = getImageControl();
        if (ic == null || ic.getImageView() == null || ic.getImageView().getViewImage() == null) {
            System.out.println("no images loaded");
            return;
        }

        boolean dbgShowAnnotations = m_ImageFrame.isShowAnnotations();
        boolean dbgShowMesurements = m_ImageFrame.isShowMesurements();
        LinkedList<CDecodedImage> l = null;
        ImageView iv = getImageControl().getImageView();
        if (iv != null && iv.getViewImage() != null) {
            System.out.println("onExportIPhone(): showAnnotations:" + dbgShowAnnotations + " showMeasurements:" + dbgShowMesurements);
            CDecodedImage m;
            CDecodedImage di = iv.getViewImage();
            m = new CDecodedImage(di.getCImage());
            BufferedImage b;
            b = di.getDisplayImage(true);
            BufferedImage b2 = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = b2.createGraphics();

            g2.drawImage(b, 0, 0, null);
            Rectangle r = new Rectangle(0, 0, b.getWidth(), b.getHeight());
            g2.setClip(0, 0, b.getWidth(), b.getHeight());
            IImageControlPaintListener.ImageControlPaintData d = new IImageControlPaintListener.ImageControlPaintData(g2, r, 1.0);
            m_ImageControlHandler.imageContolPaint(d);
            g2.dispose();
            m.setImage(b2);
            m.setDisplayImage(b2);
            m.setProcessedImage(b2);
            l = new LinkedList<CDecodedImage>();
            l.add(m);
        }
        ((XRayModule) m_ImagingService).onSendToiPhone(l);
    }

    /**
     * Opens the CAD/CAM export window after closing any earlier one. It needs a teeth holder and a
     * shown display image.
     */
    protected void onExportCADCAM() {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        if (m_CadCamExport != null) {
            // close the previous export window
            m_CadCamExport.onCloseCadCamExport();
        }
        if (m_Project.getShell().getTeethHolder() == null) {
            JOptionPane.showMessageDialog(null, "Create teeth silhouettes first");
            return;
        }
        ImageControl ic = getImageControl();
        if (ic != null && ic.getImageView() != null && ic.getImageView().getDisplayImage() != null) {
            m_CadCamExport = new SmileDesignCadCamExport(this);
            m_CadCamExport.create();
        }
    }

    /**
     * Opens the before-after presentation after closing any earlier one, and ends editing first so
     * no controller handles show.
     */
    public void onBeforeAfter() {

        if (isImageOpen() == false) {
            return;
        }
        if (m_Presentation != null) {
            m_Presentation.onCloseWindow();
        }

        finishCurrentControl();

        ImageControl ic = getImageControl();
        if (ic != null && ic.getImageView() != null && ic.getImageView().getDisplayImage() != null) {
            m_Presentation = new SmileDesignPresentation(this);
            m_Presentation.create();
        }
    }

    /**
     * Places the image browser, the export tasks and m_VolumePanel as the three right-hand
     * sections of the fade box panel. titles, can_maximize, helps and icons are parallel arrays in
     * that order, and only the design section can be maximized. In standalone mode a back action
     * closes the adjustment dialog and selects the patient module.
     */
    public void createFadeBoxPanel(JPanel mainPanel, JComponent stepsPanel, JPanel zoomPanelSelection) {
        BorderFactory.createEmptyBorder(5, 5, 5, 5);
        m_VolumePanel.setBorder(null);
        m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

        JComponent[] leftcomps = new JComponent[]{
        };
        JComponent[] middlecomps = new JComponent[]{
        };
        JComponent[] rightcomps = new JComponent[]{
                stepsPanel, zoomPanelSelection, m_VolumePanel
        };
        JComponent[] sequencecomps = new JComponent[]{
                null, null, m_VolumePanel
        };
        ActionListener onBeforeAfterListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("onBeforeAfter action: " + e.getID());
                if (isImageOpen()) {
                    onBeforeAfter();
                }
            }
        };
        SmileDesignAnimatedPanel scales = new SmileDesignAnimatedPanel(1);

        m_FadeBoxPanel = new FadeBoxPanel(m_App, ResImg.L_SMILE_DESIGN, rightcomps, sequencecomps, scales, null);
        m_FadeBoxPanel.m_FullScreenMax = true;
        m_FadeBoxPanel.m_ScaleFonts = true;
        m_FadeBoxPanel.m_FadePercent = 0.7f;
        m_FadeBoxPanel.comps = new int[]{
                9, 1
        };
        m_FadeBoxPanel.can_maximize = new boolean[]{
                false, false, true
        };
        m_FadeBoxPanel.titles = new String[]{
                ResImg.L_IMAGES, ResImg.L_EXPORT, ResImg.L_DESIGN
        };
        m_FadeBoxPanel.helps = new String[]{
                null, null, null
        };
        m_FadeBoxPanel.icons = new ImageIcon[]{
                ResResource.loadIcon("import_images.png"),
                ResResource.loadIcon("export_images.png"),
                ResResource.loadIcon("browse_images.png")
        };
        if (UITools.isSmileDesignStandalone()) {
            m_FadeBoxPanel.setBackAction(new AbstractAction(ResResource.L_PATIENT_RELATED_TASKS) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible()) {
                        m_ImageAdjustmentDlg.setVisible(false);
                    }
                    IRxModule p = (IRxModule) m_App.getServiceProvider(IPatientModule.class);
                    m_App.selectModule(p, false);
                }
            });
        }
        mainPanel.add(m_FadeBoxPanel);
    }

    /**
     * Needs initModule to have run, since createMainPanel uses the application and proxies.
     */
    public void createUI() {
        createMainPanel(m_Panel);
    }

    /**
     * Must run before createUI. It supplies the application, frames and proxies that
     * createMainPanel uses. This object is registered for image load events when an imaging
     * service exists.
     */
    public void initModule(IRxApplication app) {
        m_App = app;

        m_Owner = m_App.getMainFrame();
        m_MainFrame = m_Owner;
        m_ResourceProxy = m_App.getResourceProxy();
        m_BaseProxy = m_App.getBaseProxy();
        m_ImagingProxy = m_App.getImagingProxy();
        m_DB.setApp(m_App);
        m_ImagingService = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        if (m_ImagingService != null) {
            m_ImagingService.registerImageLoadListener(this);
        }
    }

    /**
     * Stores the patient, restores the fade box sections and passes the patient to the image frame
     * when it exists.
     */
    public void setPatient(CPatient patient) {
        this.m_Patient = patient;

        if (m_FadeBoxPanel != null) {
            m_FadeBoxPanel.restoreComponents();
        }
        m_DB.setApp(m_App);
        if (m_ImageFrame != null) {
            m_ImageFrame.setPatient(this.m_Patient);
        }
    }

    /**
     * Stores the user and passes it to the image frame when it exists.
     */
    public void setUser(CUser user) {
        this.m_CUser = user;
        m_DB.setApp(m_App);
        if (m_ImageFrame != null) {
            m_ImageFrame.setUser(this.m_CUser);
        }
    }

    /**
     * getImageControl also creates the control and handler when they are missing, so this call can
     * set them up.
     */
    public void updateImageBrowserUI() {
        if (getImageControl() != null) {
            m_ProjectImageBrowser.updateUI();
        }
    }

    /**
     * Rebuilds the scaled view image, repaints the control and refreshes the frame.
     */
    public void updateViewControl() {
        ImageControl ic = getImageControl();
        if (ic != null) {
            ImageView iv = ic.getImageView();
            if (iv != null) {
                iv.makeScaledImage(true);
            }
            ic.repaint();
        }
        updateUI();
    }

    /**
     * null clears the frame. Otherwise the layer's decoded image is shown, the adjustment dialog
     * is pointed at the control and the saved view position is restored. Button states are reset
     * in both cases, which also switches the overlay views back on.
     */
    public void addImageToFrame(LayerImage layerImage, int scaleType) {
        if (layerImage == null) {
            m_ImageFrame.setImageToFrame(null, 0);
        } else {

            CDecodedImage img = layerImage.getDecodedImage();
            m_ImageFrame.setImageToFrame(img, scaleType);
            ImageControl ic = getImageControl();
            if (m_ImageAdjustmentDlg != null) {
                m_ImageAdjustmentDlg.setImageControl(ic);
            }
            ic.setSelected(true);
            restoreImageViewPosition(layerImage);
        }
        resetSmileDesignButtonState();
    }

    /**
     * Clears the control's popup menu before repainting the frame.
     */
    public void updateUI() {
        ImageControl ic = getImageControl();
        if (ic != null) {
            // clear the popup menu reference
            ic.setPopupMenu(null);
            ic.repaintFrame();
        }
    }

    /**
     * Drops all editing state before another shell is shown. releaseAllCurrentControls leaves a
     * fresh handler behind, and it is cleared again here, so the next getImageControl starts with
     * an empty one.
     */
    public void onShellChanged(int shellIndex) {
        System.out.println("onShellChanged() " + shellIndex);
        finishCurrentControl();
        removeContolPointers();
        TeethLibraryUI.getInstance().hide();
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterAll();
            m_ImageControlHandler = null;
        }
    }

    /**
     * Shows image clickType of the current shell. It hides the library, ends editing and releases
     * all painters, then loads the full-size face, intra and selected images and replays their
     * clone brush annotations. Stored controls are loaded once per shell. The image is shown, the
     * mask and painters rebuilt and the teeth holder matched to the image type. Sliders, view and
     * open flag are refreshed before the view position is restored.
     */
    public void onSelectImage(int clickType) {
        if (m_Project == null || m_Project.getShell() == null) {
            return;
        }
        TeethLibraryUI.getInstance().hide();
        Shell shell = (Shell) m_Project.getShell();
        System.out.println("\n onSelectImage() shell: " + shell.getIndex() + " imageIndex: " + clickType);
        finishCurrentControl();
        removeContolPointers();
        m_ImageFrame.setDefaultMode();
        LayerImage faceImage = (LayerImage) shell.getFaceImage();
        LayerImage intraImage = (LayerImage) shell.getIntraImage();
        LayerImage selImage = (LayerImage) shell.getImage(clickType);
        if (m_ImagingService != null) {
            if (faceImage != null) {
                System.out.println("onSelectImage - Loading full size face image");
                m_ImagingService.getFullSizedImage(faceImage.getDecodedImage());
                faceImage.getDecodedImage().regenerateImage();
                faceImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(faceImage.getDecodedImage());
            }
            if (intraImage != null) {
                System.out.println("onSelectImage - Loading full size intra image");
                m_ImagingService.getFullSizedImage(intraImage.getDecodedImage());
                intraImage.getDecodedImage().regenerateImage();
                intraImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(intraImage.getDecodedImage());
            }
            // The selected image is loaded separately only when it is neither the face nor the
            // intra photo loaded above.
            if (selImage != null && (selImage != faceImage && selImage != intraImage)) {
                System.out.println("onSelectImage - Loading full size sel image");
                m_ImagingService.getFullSizedImage(selImage.getDecodedImage());
                selImage.getDecodedImage().regenerateImage();
                selImage.getDecodedImage().getDisplayImage(false);
                CloneBrushListener.replayAnnotations(selImage.getDecodedImage());
            }
        }
        // The loaded flag makes the annotations of a shell be read once, so edits are not
        // overwritten when the same shell is selected again.
        if (shell.isLoaded() == false) {
            System.out.println("onSelectImage - loading smiledesign controls");
            loadControlsFromAnnotations(shell);
            shell.setLoaded(true);
            System.out.println("onSelectImage - loading smiledesign controls: loaded");
        }
        addImageToFrame(selImage, 0);
        checkForMask();
        createContolPainters();
        TeethHolder t = shell.getTeethHolder();
        if (t != null) {
            t.setSmileArea(shell.getSmileArea());
            t.setTeethShapeStyle(m_TeethShapeStyle);
            // -1 becomes the standard shape and is set on the holder again.
            if (m_TeethShapeStyle == -1) {
                m_TeethShapeStyle = MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
                t.setTeethShapeStyle(m_TeethShapeStyle);
            }
            m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
            adjustTeethHolderImageMode();
        }
        if (isImageOpen() == true) {
            enableSmileDesignButtons();
        } else {
            disableSmileDesignButtons();
        }
        setSliderValues();
        updateViewControl();
        // The open flag is recomputed only after the image is in the frame, since it checks the
        // view's CImage.
        setImageOpen();
        restoreImageViewPosition(selImage);
    }

    /**
     * Reads the controls stored on the face photo's annotations into the shell. Face and intra
     * layer state (transparency, visibility, position) is restored from annotations too. The shape
     * style becomes user-modified so loaded teeth are not replaced without asking. Nothing is
     * loaded without the XRay module and its image context.
     */
    private void loadControlsFromAnnotations(Shell shell)
    {
        System.out.println("\nLOAD SMILEDESIGN loadImagesAndControls - begin");

        XRayModule xrayModule = (XRayModule) m_ImagingService;
        if (xrayModule == null)
            return;

        ImgContext ctx = xrayModule.getImageContext();
        if (ctx == null)
            return;

        LayerImage facelayerImage = (LayerImage) shell.getFaceImage();
        if (facelayerImage != null)
        {
            CDecodedImage decodedFaceImage = facelayerImage.getDecodedImage();

            for (IControl control : m_DB.loadControls(decodedFaceImage.getCImage()))
                shell.addControls(control);

            SmileDesignAnnotation.setFaceImageFromAnnotation(facelayerImage,
                    decodedFaceImage.getCImage().getActiveCAnnotations());
            facelayerImage.updateDisplayImage();

            LayerImage layerIntraImage = (LayerImage) shell.getIntraImage();

            if (layerIntraImage != null)
            {
                CDecodedImage decodedIntraImage = layerIntraImage.getDecodedImage();
                CImage cImage = decodedIntraImage.getCImage();

                m_DB.getSmileIntraImages(ctx, decodedFaceImage);

                layerIntraImage.setTransparency(SmileDesignAnnotation.getTransparency(cImage));
                layerIntraImage.setVisible(SmileDesignAnnotation.getIsVisible(cImage));
                layerIntraImage.setType(IImage.TYPE_INTRA);

                LinkedList annos = decodedIntraImage.getCImage().getActiveCAnnotations();
                System.out.println("Setting Intra Position: intraImage: annos.count: " + annos.size());
                SmileDesignAnnotation.setIntraImageFromAnnotation(layerIntraImage, annos);

                layerIntraImage.updateDisplayImage();
            }
        }

        m_TeethShapeStyle = MainImageFrame.BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED;
        m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
        TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
        if (teethHolder != null)
        {
            teethHolder.setTeethShapeStyle(m_TeethShapeStyle);
            teethHolder.setSmileArea(shell.getSmileArea());
        }

        System.out.println("LOAD SMILEDESIGN loadImagesAndControls - done\n");
    }

    /**
     * Releases every painter and controller through releaseAllCurrentControls.
     */
    public void removeContolPointers()
    {
        // remove old pointers
        releaseAllCurrentControls();
    }

    /**
     * Registers painters for the shell's stored controls without starting any controller. The
     * teeth holder painter takes its visibility from its view button, and the intra overlay is
     * shown when its layer is visible. It needs the handler. The smile area gets no painter here.
     */
    public void createContolPainters()
    {
        Shell shell = (Shell) m_Project.getShell();
        ImageControl ctrl = getImageControl();
        if (shell.getSelectedImage() == null)
            return;

        if (m_ImageControlHandler == null)
            return;

        m_TeethControl = shell.getTeethHolder();
        m_SmileAreaControl = shell.getSmileArea();

        if (m_TeethControl != null)
        {
            if (m_TeethContolPaintListener != null)
            {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
                m_TeethContolPaintListener = null;
            }
            m_TeethContolPaintListener = new ImagePaint(shell, ctrl, m_TeethControl);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, ZORDER_TEETHOLDER);
            m_TeethContolPaintListener.zorder = ZORDER_TEETHOLDER;

            boolean state = getButtonState(MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER);
            m_TeethControl.setVisible(state);
            System.out.println("setControlPainters - set teeth visible: " + state);
        }
        if (m_SmileAreaControl != null)
        {
        }

        LayerImage layerIntraImage = (LayerImage) shell.getIntraImage();
        if (layerIntraImage != null && layerIntraImage.isVisible())
        {
            onShowIntraOral(1);
        }
    }

    /**
     * Saves the changes of the current project to the database annotations.
     */
    public void saveProjectToDatabase()
    {
        saveProjectToDatabase(m_Project);
    }

    /**
     * Writes the project to annotations through SmileDesignDB. join returns at once, because the
     * thread object was never started.
     */
    public void saveProjectToDatabase(final Project project)
    {
        Thread thread;
        thread = new Thread()
        {
            public void run()
            {
                m_DB.saveToAnnotation(project, false);
            }
        };
        // run() executes on the calling thread, so the save is synchronous
        thread.run();

        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the imaging module to load images. A repeating 1 second timer checks the image
     * context; when it reports at least one image, the timer stops and calls
     * loadSmileImages(false, ctx). It gives up once its counter passes 600, after about ten
     * minutes. A later call restarts the existing timer and resets the counter.
     */
    public void loadSmileImages()
    {
        System.out.println("SmileDesignUI::loadSmileImages - waiting for images from xraymodule");
        m_LoadTimerTryCount = 0;
        if (m_LoadTimer != null)
        {
            if (m_LoadTimer.isRunning())
            {
                System.out.println("already waiting for images, Restart image loading");
                m_LoadTimer.restart();
            }
            else
            {
                m_LoadTimer.restart();
                System.out.println("not waiting, Restart image loading");
            }
        }
        if (m_LoadTimer == null)
        {
            m_LoadTimer = new Timer(1000, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // Without the XRay module there is nothing to wait for, so the timer
                        // stops.
                        XRayModule xrayModule = (XRayModule) m_ImagingService;
                        if (xrayModule == null)
                        {
                            if (m_LoadTimer != null)
                                m_LoadTimer.stop();
                            return;
                        }

                        ImgContext ctx = xrayModule.getImageContext();
                        if (ctx != null)
                        {
                            int numImages = ctx.getImageCount();
                            if (numImages > 0)
                            {
                                m_LoadTimer.stop();
                                System.out
                                        .println("SmileDesignUI::loadSmileImages onTimer:  call for loadSmileImages");
                                loadSmileImages(false, ctx);
                            }
                        }
                        else
                            System.out
                                    .println("SmileDesignUI::loadSmileImages  on timer: m_ImgContext is null, waiting for");

                        // The counter grows on every tick whether or not images arrived, so the
                        // limit is counted in ticks.
                        if (m_LoadTimerTryCount > 600)
                            m_LoadTimer.stop();
                        m_LoadTimerTryCount++;
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            });

            // Coalescing merges tick events that queue up while the event thread is busy.
            m_LoadTimer.setCoalesce(true);
            m_LoadTimer.setRepeats(true);
            m_LoadTimer.start();
        }
    }

    /**
     * Fills project with one shell per stored face photo it does not already contain, each with
     * its intra photos as child layers and positions read from annotations. Images already in the
     * project are skipped, so repeated loads add only new ones. Progress starts at 2 and grows by
     * one per image added. m_Patient must be set, since it is logged.
     */
    public void imageLoader(Project project, ImgContext ctx)
    {

        if (ctx == null)
            return;
        int prGrowth = 2;
        int direction = 1;
        // Context sort mode 1 is set before sorting.
        ctx.setSortMode(direction);
        ctx.sortData();

        ArrayList<CDecodedImage> arr = m_DB.getSmileImages(ctx, false);
        System.out.println("\nLoading DB image to project");
        System.out.println("Patient: ID:" + m_Patient.getPersonID() + " " + m_Patient.getFirstName() + " "
                + m_Patient.getLastName());
        System.out.println("Got image count: " + arr.size());
        for (CDecodedImage decodedImage : arr)
        {
            if (project.containsImage(decodedImage))
            {
                System.out.println("Image already loaded, skipped: " + decodedImage.getImageID());
                continue;
            }

            ImageInfo imageInfo = decodedImage.getImageInfo();
            String datetxt = String.format(
                    "imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                    imageInfo.getImageDate(),
                    imageInfo.getImageTime(),
                    imageInfo.getUpdatedDate(),
                    imageInfo.getUpdatedTime());

            System.out.println("FACE adding image to project: ID:" + decodedImage.getImageID() + datetxt);
            updateProgressMonitor(prGrowth++);

            Shell shell = (Shell) project.createShell();

            LayerImage faceImage = new LayerImage(decodedImage);
            faceImage.setType(IImage.TYPE_FACE);
            faceImage.updateDisplayImage();

            SmileDesignAnnotation
                    .setFaceImageFromAnnotation(faceImage, decodedImage.getCImage().getActiveCAnnotations());

            shell.addImage(faceImage, false);

            ArrayList<CDecodedImage> intraImages = m_DB.getSmileIntraImages(ctx, decodedImage);
            for (CDecodedImage decodedIntra : intraImages)
            {
                if (project.containsImage(decodedIntra))
                {
                    System.out.println("Intra image already loaded, skipped: " + decodedIntra.getImageID());
                    continue;
                }
                updateProgressMonitor(prGrowth++);

                CImage cImage = decodedIntra.getCImage();

                ImageInfo intraimageInfo = decodedIntra.getImageInfo();
                String intradatetxt = String.format(
                        "imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",
                        intraimageInfo.getImageDate(),
                        intraimageInfo.getImageTime(),
                        intraimageInfo.getUpdatedDate(),
                        intraimageInfo.getUpdatedTime());
                System.out.println("INTRA adding image to project: ID:" + decodedIntra.getImageID() + intradatetxt);

                LayerImage intraImage = new LayerImage(decodedIntra);
                intraImage.setType(IImage.TYPE_INTRA);
                intraImage.updateDisplayImage();
                intraImage.setParentImage(faceImage);

                SmileDesignAnnotation.setIntraImageFromAnnotation(intraImage,
                        cImage.getActiveCAnnotations());
                shell.addImage(intraImage, false);
            }

        }

    }

    /**
     * Loads the smile design images of the context into the project (a new one if requested or none
     * exists yet) and shows them in the image browser.
     */
    public void loadSmileImages(boolean createEmptyProject, final ImgContext ctx)
    {
        // Runs imageLoader on the calling thread. A project without shells then gets one empty
        // shell, so getShell is not null afterwards, and the shells are sorted newest first and
        // reindexed.
        if (m_ImageFrame == null)
        {
            System.out.println("SmileDesignUI::loadSmileImages - m_ImageFrame is null");
            return;
        }

        System.out.println("SmileDesignUI::loadSmileImages - processing image list");
        if (createEmptyProject || m_Project == null)
            m_Project = new Project(this);

        final Project loadedProject = m_Project;
        Thread thread;
        thread = new Thread()
        {
            public void run()
            {
                imageLoader(loadedProject, ctx);
            }
        };
        // run() executes on the calling thread, so the loading is synchronous
        thread.run();

        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // if no images then we create a new empty shell
        if (m_Project.getShell() == null)
        {
            System.out.println("No smile design images in db");
            m_Project.createShell();
        }

        sortAllByDateDesc();
        m_Project.updateShellIndexes();

        m_ProjectImageBrowser.setProject(m_Project);
        updateImageBrowserUI();
        stopProgressMonitor();// close down the monitor
    }

    /**
     * Saves and tears down the workspace when a patient closes; an empty project is left as it is.
     * The teeth holder is converted back to face coordinates before saving, so the stored holder
     * refers to the face photo.
     */
    public void onClosePatient()
    {

        System.out.println("SmileDeisgn::onClosePatient()");

        if (m_Project == null || m_Project.getShell() == null || m_Project.getItems().isEmpty())
            return;
        createProgressMonitor("Saving smile design project");

        // The conversion comes before finishCurrentControl so it can still use the active teeth
        // controller.
        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl();
        saveImageViewPosition();
        saveProjectToDatabase();

        onCloseShell();
        m_ProjectImageBrowser.cleanup();
        m_ProjectImageBrowser.setProject(null);
        updateImageBrowserUI();

        removeContolPointers(); // remove old pointers
        stopProgressMonitor();

        disableSmileDesignButtons();
        m_ImageOpen = false;
    }

    /**
     * Releases browser, frame image, project, frame contents and adjustment dialog; each part is
     * skipped when missing.
     */
    public void cleanup()
    {
        if (m_ProjectImageBrowser != null)
            m_ProjectImageBrowser.cleanup();
        if (m_ImageFrame != null)
        {
            m_ImageFrame.setImageToFrame(null, 0); // release
                                                   // ImageView Image
            m_ImageFrame.repaintFrame();
        }
        if (m_Project != null)
        {
            m_Project.cleanup();
            m_Project = null;
        }
        if (m_ImageFrame != null)
            m_ImageFrame.closeAll();
        if (m_ImageAdjustmentDlg != null)
        {
            m_ImageAdjustmentDlg.setVisible(false);
            m_ImageAdjustmentDlg.clear();
        }
    }

    @SuppressWarnings("unused")
    public void onDeactivateImageOld(int shellId, int imageId)
    {

        // Asks for confirmation, deletes the image and its intra children through the imaging
        // proxy, removes teeth holder and smile area, and tells the files module to reload the
        // patient. Errors are logged and shown in a message.
        Shell shell = (Shell) m_Project.getShell(shellId);
        int savedShellIndex = m_Project.getShellIndex();
        int savedImageIndex = m_Project.getShell().getSelectedIndex();

        if (shell != null)
        {
            if (JOptionPane
                    .showConfirmDialog(m_Panel, ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;

            LayerImage image = (LayerImage) shell.getImage(imageId);
            CImage impl = image.getDecodedImage().getCImage();

            try
            {
                ArrayList<LayerImage> intraImages = shell.getIntraImages(impl.getImageID());

                System.out.println("deleting Cimage Id: " + impl.getImageID());
                if (m_ImagingProxy != null)
                    m_ImagingProxy.deleteImage(impl);
                shell.deleteImageWithId(imageId);

                shell.removeTeethHolder();
                shell.removeSmileArea();

                for (LayerImage intra : intraImages)
                {
                    CImage intraImplIntra = intra.getDecodedImage().getCImage();
                    System.out.println("deleting intra image Cimage Id: " + intraImplIntra.getImageID());
                    if (m_ImagingProxy != null)
                        m_ImagingProxy.deleteImage(intraImplIntra);
                    shell.removeImage(intra);
                }

                IFiles fileModule = (IFiles) m_App.getServiceProvider(IFiles.class);
                if (fileModule != null)
                {
                    System.out.println("MultiImageFrame:assignPhoto:refresh to files module");
                    fileModule.setPatient(m_Patient);
                }

            }
            catch (Throwable e)
            {
                String msg = ResImg.E_DELETE_IMAGE + " " + impl.getImageID() + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
            }
        }

        updateImageBrowserUI();

        // selected image was deleted
        if (shellId == savedShellIndex && imageId == savedImageIndex && shell.getSelectedIndex() == -1)
        {
            int imageIndex = 0;
        }
        onSelectImage(m_Project.getImageIndex());

    }

    /**
     * Removes an image and every intra photo whose parent it is. In standalone mode they are
     * deleted, otherwise inactivated. The shell changes only when the module confirms. A removed
     * face photo also takes its teeth holder and smile area, and a shell left empty is deleted.
     */
    public void onDeactivateImage(int shellId, int imageIndex)
    {
        Shell shell = (Shell) m_Project.getShell(shellId);
        if (shell == null)
            return;

        // The holder goes back to face coordinates before anything is removed, so what stays in
        // the shell refers to the face photo.
        adjustTeethHolderImageModeToFaceImage();
        finishCurrentControl(); // disable control editing

        int savedShellIndex = m_Project.getShellIndex();
        int savedImageIndex = m_Project.getShell().getSelectedIndex();
        ArrayList<CDecodedImage> deleteList = new ArrayList<CDecodedImage>();

        LayerImage image = (LayerImage) shell.getImage(imageIndex);
        if (image == null)
        {
            System.out.println("can't deactivate, is null: shell: " + shellId + " imageid: " + imageIndex
                    + " " + "\n");
            return;
        }
        CImage impl = image.getDecodedImage().getCImage();
        deleteList.add(image.getDecodedImage());
        System.out.println("add to deletelist image Id: " + impl.getImageID() + " type: "
                + (image.getType() == IImage.TYPE_FACE ? "face" : "intra"));

        ArrayList<LayerImage> subimages = shell.getIntraImages(impl.getImageID());
        for (LayerImage subimg : subimages)
        {
            CDecodedImage decodedSubImage = subimg.getDecodedImage();
            CImage cSubImage = decodedSubImage.getCImage();
            deleteList.add(decodedSubImage);
            System.out.println("add to deletelist subimage Id: " + cSubImage.getImageID() + " type: "
                    + (subimg.getType() == IImage.TYPE_FACE ? "face" : "intra"));
        }

        try
        {
            boolean deleted = false;
            XRayModule xrayModule = (XRayModule) m_ImagingService;
            if (UITools.isSmileDesignStandalone())
            {
                System.out.println("Deleting image: " + impl.getImageID());
                deleted = xrayModule.deleteImage(m_Panel, deleteList);
                System.out.println("Image deleted: " + deleted);
            }
            else
            {
                System.out.println("Inactivating image: " + impl.getImageID());
                deleted = xrayModule.inactivateImage(m_Panel, deleteList);
                System.out.println("Image inactivated: " + deleted);
            }
            if (deleted)
            {
                shell.setModified();

                for (CDecodedImage cimg : deleteList)
                    shell.deleteImageWithId(cimg.getImageID());

                // if face image, then need remove teeth and smileare
                if (image.getType() == IImage.TYPE_FACE)
                {
                    shell.removeTeethHolder();
                    shell.removeSmileArea();
                }

                if (shell.getImageCount() == 0)
                {
                    System.out.println("Last image was deleted, remove the empty shell");
                    m_Project.deleteShell(shell);
                }

                updateImageBrowserUI();

                onSelectImage(m_Project.getImageIndex());
            }

        }
        catch (Throwable e)
        {
            String msg = ResImg.E_DELETE_IMAGE + " " + impl.getImageID() + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stores the view offset and zoom on the selected layer so restoreImageViewPosition can return
     * to them.
     */
    public void saveImageViewPosition()
    {
        Shell shell = (Shell) m_Project.getShell();
        LayerImage imgOld = (LayerImage) shell.getSelectedImage();
        if (imgOld == null || getImageControl() == null || getImageControl().getImageView() == null)
            return;
        ImageControl ctrl = getImageControl();

        Point pos = ctrl.getImageView().getOffset();
        double scale = ctrl.getImageView().getZoomFactor();
        if (pos != null)
        {
            imgOld.setImageViewOffset(pos); // save last position
            imgOld.setImageViewScale(scale);

            int imageid = 0;
            if (imgOld != null
                    && imgOld.getDecodedImage() != null
                    && imgOld.getDecodedImage().getCImage() != null)
                imageid = imgOld.getDecodedImage().getCImage().getImageID();
            System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n", imageid, pos.x,
                    pos.y, scale);
        }
    }

    /**
     * An offset of (0, 0) with scale 1 counts as nothing stored and zooms to fit instead.
     */
    public void restoreImageViewPosition(LayerImage imgNew)
    {
        // Get saved position
        ImageControl ctrl = getImageControl();
        if (imgNew == null)
            return;

        Point2D pos = imgNew.getImageViewOffset();
        double scale = imgNew.getImageViewScale();
        if (pos != null)
        {

            int imageid = 0;
            if (imgNew != null
                    && imgNew.getDecodedImage() != null
                    && imgNew.getDecodedImage().getCImage() != null)
                imageid = imgNew.getDecodedImage().getCImage().getImageID();
            System.out.format("restoreImageViewPosition imageid %d: pos (%f,%f) scale: %f\n", imageid,
                    pos.getX(), pos.getY(), scale);
            ImageView view = ctrl.getImageView();
            if (view != null)
            {
                if (pos.getX() == 0 && pos.getY() == 0 && scale == 1)
                {
                    System.out.println("no stored pos found, fit to screen instead");
                    view.zoomToFit();
                }
                else
                {
                    // The offset is applied again after the scale, so the final offset matches the
                    // stored one whatever the scale call did to it.
                    view.setOffset(new Point((int) pos.getX(), (int) pos.getY()));
                    view.setImageScale(scale);
                    view.setOffset(new Point((int) pos.getX(), (int) pos.getY()));
                    view.resized(true, false);
                }
            }
        }
    }

    /**
     * The user wants to edit the comment text box for the image
     */
    public void onEditComment(int shellId, int imageId)
    {
        // Reads the image comment into a text field and marks the shell modified. Unknown shell or
        // image ids do nothing.
        Shell shell = (Shell) m_Project.getShell(shellId);
        if (shell == null)
            return;
        LayerImage image = (LayerImage) shell.getImage(imageId);
        if (image == null)
            return;
        CImage impl = image.getDecodedImage().getCImage();

        String comment = impl.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        JTextField commentField = new JTextField(comment);

        commentField.setVisible(true);
        shell.setModified();
    }
	

	/**
	 * Loads the full-size image before the frame assigns the photo with the current image control.
	 */
	public void onAssignPhoto(int shellId, int imageId)
	{
		final Shell shell = (Shell) m_Project.getShell(shellId);
		if (shell == null)
		{
			return;
		}
		final LayerImage image = (LayerImage) shell.getImage(imageId);
		if(image == null)
			return;
		
    	final CDecodedImage selectedDImage = image.getDecodedImage();
		
		if(  m_ImagingService != null ){
    		m_ImagingService.getFullSizedImage(  selectedDImage);
	   	}
		m_ImageFrame.assignPhoto(selectedDImage, getImageControl() );		
		
	}

	/**
	 * The ids are not used; the current image control copies its content.
	 */
	public void copyToClipboard(int shellId, int imageId)
	{
		
    	getImageControl().copyToClipboard();
		
	}
	 /**
	  * The overview listener callbacks below have no role in this workspace: they do nothing or
	  * return false.
	  */
	 @Override
	 public void selectionChanged()
	  {
	  }

	  @Override
	  public void viewSelected(boolean windowMode)
	  {
		
	  }

	  @Override
	  public void viewStudy(CStudy study)
	  {
		
	  }

	  @Override
	  public boolean deleteStudy(CStudy study)
	  {
		return false;
	  }

	  @Override
	  public void imageRightClicked(Object source, int x, int y)
	  {
		
	  }

	  @Override
	  public void imageDblClicked(Object source)
	  {
		
	  }

	  @Override
	  public void prepareImageDblClicked(Object source)
	  {
		
	  }

	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#setOverviewImages(boolean)
	   */
	  @Override
	  public void setOverviewImages(boolean showOverviews)
	  {
		
	  }

	  @Override
	  public boolean getSelectedAsFullSized()
	  {
		return false;
	  }

	  @Override
	  public boolean deleteImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean inactivateImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean inactivateImage(Component parent,ArrayList<CDecodedImage> cDecodedImages)
	  {
		return false;
	  }

	  @Override
	  public boolean moveImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean moveImage(Component parent, ArrayList<CDecodedImage> images)
	  {
		return false;
	  }

	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#exportImages(java.util.AbstractList)
	   */
	  @Override
	  public void exportImages(AbstractList<CDecodedImage> list)
	  {
		

	  }
	  
	  /**
	   * Does nothing in smiledesign
	   * @param showOverview
	   */
	  @Override
	  public void showOverview( boolean showOverview)
	  {
		  
	  }
	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#refreshImageList(boolean)
	   */
	  @Override
	  public void refreshImageList(boolean addNewActive)
	  {
	  }


	
	/**
	 * The imaging service must be the XRay module for this cast.
	 */
	@Override
	public ImgContext getImageContext()
	{
		XRayModule xr = (XRayModule) m_ImagingService;
		return xr.getImageContext();
	}

	@Override
	public IRxApplication getApp()
	{
		return m_App;
	}

		
	/**
	 * Saves first, then exports every image of the current shell with its annotations to a zip
	 * file. .zip is appended when missing, and the check is case sensitive: case1 becomes
	 * case1.zip and case1.ZIP becomes case1.ZIP.zip.
	 */
	public void exportAsSmileDesignProject(String filename)
    {
		System.out.println("SmileDesign:: exportAsSmileDesignProject");
		
		if(m_Project == null || m_Project.getShell() == null ){
			return;
		}

		//First save the current project
		saveProjectToDatabase();
		
		LinkedList<CDecodedImage> dImagesWithAnnotations = new LinkedList<>();
		
		Shell shell = (Shell) m_Project.getShell();
		//Now export images with data
		for(IImage im: shell.getImages()){
			LayerImage img = (LayerImage) im;
			CDecodedImage dimg = img.getDecodedImage();
			dImagesWithAnnotations.add(dimg);
		}
		
		System.out.println("exportAsSmileDesignProject: list has " + dImagesWithAnnotations.size() + " images. Annotations dump: "); 	
		
		
    	XRayModule xr = (XRayModule) m_ImagingService;
    	
    	if(!filename.endsWith(".zip") ) filename = filename.concat(".zip");
    	System.out.println("exportAsSmileDesignProject: filename:  " + filename);
    	xr.onSmileDesignZipExport (dImagesWithAnnotations, filename, false);
		
    }
	
	/**
	 * Returns a one-element list with a copy of the view image painted with all overlays, or null
	 * when no view image is shown.
	 */
	public LinkedList<CDecodedImage> getViewedImages()
	{
		LinkedList<CDecodedImage> dImagesList = null;

		if(getImageControl().getImageView().getViewImage() != null)
		{
			CDecodedImage displayedDImage = getImageControl().getImageView().getViewImage();
			//Make a copy of it
			CDecodedImage dImageCopy = new CDecodedImage( displayedDImage.getCImage() );
			BufferedImage mInfoImage = displayedDImage.getDisplayImage( true);
			
			int w = mInfoImage.getWidth( );
			int h = mInfoImage.getHeight();
			BufferedImage scaledImage = new BufferedImage( w,h, BufferedImage.TYPE_INT_ARGB );
			
			Graphics2D g = scaledImage.createGraphics();
			g.drawImage(mInfoImage, 0, 0, null );

			Rectangle visualRect = new Rectangle(0,0, w,h);
			
			g.setClip(0,0, w, h);
			IImageControlPaintListener.ImageControlPaintData pdata = new IImageControlPaintListener.ImageControlPaintData(g, visualRect,1.0);
			
			m_ImageControlHandler.imageContolPaint(pdata);
			g.dispose();
			
			dImageCopy.setImage(scaledImage);
			dImageCopy.setDisplayImage( scaledImage );
			dImageCopy.setProcessedImage( scaledImage);

			dImagesList = new LinkedList<>();
			dImagesList.add(dImageCopy);
		}
		
		return dImagesList;
	}

	/**
	 * Only logs the context; the project is filled through the load timer.
	 */
	@Override
	public void imagesLoaded(ImgContext im) {
		System.out.println("SmileDesignUI::imagesLoaded: PatientID: " + im.getPatientID() + " imageCount: " + im.getImageCount() );

		XRayModule xr = (XRayModule) m_ImagingService ;
		xr.getImageContext();
		System.out.println("xrayModule image context: PatientID: " + im.getPatientID() + " imageCount: " + im.getImageCount() );
	}
	
	/**
	 * Makes sure a project exists, readies the teeth library and refreshes the browser when the
	 * workspace is selected.
	 */
	public void setSelected(){
		System.out.println("SmileDesignUI::setSelected()");

		if(m_Project == null){
			m_Project = new Project(this);
		}

		TeethLibraryUI libraryUI = TeethLibraryUI.getInstance();
		TeethLibraryUI.initInstance( m_App,m_MainFrame);
		libraryUI.reload();
		
		updateImageBrowserUI();
	}//end of public void setSelected
	
	/**
	 * All shells/images in the project are sorted in the descending order.
	 * Newest photos and shells go on top.
	 */
	public void sortAllByDateDesc(){
		if( m_Project != null ){
			m_Project.sortAllByDateDesc();
		}
	}
	
	/**
	 * Creates and shows progress monitor dialog
	 */
	protected void createProgressMonitor(String message){
			
		// Replaces any open monitor. The range is 0 to 100; it decides after 100 ms whether to pop
		// up, appears after 500 ms and starts at 30.
		System.out.println("createProgressMonitor: " + message);
		if( m_ProgressMonitor != null  ){
			stopProgressMonitor();
		}
		
		m_ProgressMonitor = new ProgressMonitor(m_MainFrame , 
			 message, ResImg.L_PLEASE_WAIT, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(100);
		m_ProgressMonitor.setMillisToPopup(500);
		m_ProgressMonitor.setProgress(30);		
	}
	
	protected void stopProgressMonitor(){
		if( m_ProgressMonitor != null ){
			m_ProgressMonitor.close();
			m_ProgressMonitor = null;
		}
	}
	
	/**
	 * Does nothing when no monitor is open.
	 */
	protected void updateProgressMonitor(int percent){
		if( m_ProgressMonitor != null ){
			m_ProgressMonitor.setProgress( percent);
		}
	}

	/**
	 * Collects all project data, images and teeth data to the
	 * value object class SmileDesignReportData
	 * @return the value object
	 */
	protected SmileDesignReportData createReportContent(){

		
		// Labels come from resource texts. Images are made by the get...Image methods and shrunk
		// with resizeToPrint before PNG encoding. m_Patient and the current shell must exist.
		final SmileDesignReportData reportData =new SmileDesignReportData();
		reportData.setLabelPatientInformation(ResImg.L_PATIENT);
		reportData.setLabelComments(ResImg.L_COMMENTS);
		
		reportData.setLabelClinicInformation(ResImg.L_CLINIC);
		//row prefix texts
		reportData.setLabelRefferingClinic(RxText.L_NAME);//"Refferring Clinic"
		reportData.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		reportData.setLabelContactName(ResImg.L_CONTACT_NAME );
		
		reportData.setLabelPatientName(RxText.L_NAME);//  "Patient"
		reportData.setLabelPatientId(ResImg.L_PATIENT_ID);
		reportData.setLabelPatientAge(ResImg.L_PATIENT_AGE );
		reportData.setLabelPatientGender(ResImg.L_PATIENT_GENDER );
		
		reportData.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		reportData.setLabelSmileDesign(ResImg.L_SMILE_DESIGN );
		reportData.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		reportData.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);

		//Document
		reportData.setDocumentTitle( ResImg.L_SMILEDESIGN_REPORT );
		
		//for tooth measurement data
		reportData.setLabelToothLength(ResImg.L_LENGTH);
		reportData.setLabelToothWidth(ResImg.L_WIDTH);
		reportData.setLabelToothShade(ResImg.L_SHADE);
		

		byte[] logoBytes = null;
		try {
			// A missing or empty logo leaves the report without one; errors are only printed.
			logoBytes = m_App.getBaseProxy().getSysFile("logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (logoBytes != null && logoBytes.length > 0) {
			reportData.setLogoImage(logoBytes);
		}
		
		CPatient pa = m_Patient;
		String sex = pa.getGender();
		// First and last name are trimmed and joined with one space.
		String patient_name = pa.getFirstName().trim() + " " + pa.getLastName().trim();
		
		reportData.setDocumentDate(Calendar.getInstance() );
		reportData.setPatientName(patient_name);
		// A null gender is written as U.
		reportData.setPatientGender( (sex != null) ? sex : "U");
		reportData.setPatientId("" + String.format("%d", pa.getPersonID() ));
		int dob = pa.getPerson().getDateOfBirth();
		int age = 0;
		// A birth date of 0 or less leaves the age unset in the report.
		if(dob > 0){
		    age = RxTimeTools.getAge(dob);
		}
		if(age > 0)
		   reportData.setPatientAge("" + String.format("%d", age));
		
		 
		TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
		m_Project.getShell().getSmileArea();

		// set images to report
		getImageControl().getImageView().getViewImage();
		BufferedImage beforeImage = getBeforeImage();
		BufferedImage afterImage= getAfterImage();
		BufferedImage smileImage = getSmileImage();
	    BufferedImage teethImage = getTeethImage();
	    BufferedImage annotationsImage = getAnnotationsImage();
		BufferedImage intraImage = getIntraOralImage(true);
		
		if( beforeImage != null ){
			reportData.setBeforeImage(ImageTools.ImagetoPNG( resizeToPrint(  beforeImage,200), 200 ) );
		}
		if( afterImage != null ){
			reportData.setAfterImage(ImageTools.ImagetoPNG(resizeToPrint( afterImage,200),200));
		}
		if( smileImage != null ){
			reportData.setSmileImage(ImageTools.ImagetoPNG( resizeToPrint(smileImage,200), 200));
		}
		if( teethImage  != null ){
			// The teeth image gets target 400 while the others get 200, so resizeToPrint allows it
			// a larger size.
			reportData.setTeethImage(ImageTools.ImagetoPNG( resizeToPrint( teethImage,400), 200 ) );
		}
		if( annotationsImage != null){
			reportData.setAnnotationsImage(ImageTools.ImagetoPNG(resizeToPrint(annotationsImage, 200), 200));
		}
		
		if( intraImage != null){
			reportData.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraImage, 200), 200));
		}
		
		// Set tooth measurement data
		Collection<ToothMeasurements> teethData = getTeethMeasurements();
	
		reportData.setToothMeasurements(teethData);
		
		// The ratio label depends on golden ratio mode and is only set when a teeth holder exists.
		if(teethHolder != null){
			boolean golden = teethHolder.getGoldenRatioMode();
			reportData.setGoldenRatioOn(golden);
			if(golden){
				reportData.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			}
			else{
				reportData.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
			}
		}
		if(m_ToothNumberStandard.equals("ADA")){
			reportData.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);	
		}
		else{
			reportData.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);		
		}
		
		return reportData;
	}


	
	/**
	 * Scales the image down for the report if it is larger than the target allows
	 * 
	 * @param originalImage
	 * @return new image, can be same as original image if it does not need scaling
	 */
	private BufferedImage resizeToPrint(BufferedImage originalImage, int targetMaxValue){
		
		// All arithmetic here is integer. maxHeight = 200 / 75 = 2. A 3000 x 2000 image gives
		// min(3000 / 275, 2000 / 275) = min(10, 7) = 7, above 2, so it is scaled by 2 / 7 = 0.29.
		// A 400 x 300 image gives min(1, 1) = 1 and is returned unchanged. Target 400 gives
		// maxHeight 5.
		int dpi = 75;
		
		int maxHeight = targetMaxValue / dpi;
		
		int width, height;
		width = originalImage.getWidth();
		height = originalImage.getHeight();
		
		int targetHeight = 275;
		//integer division on purpose
		double originalHeight = Math.min( width/targetHeight, height/targetHeight);
		BufferedImage result = originalImage;
		if( originalHeight > maxHeight){
			result = ImageTools.scaleImage( originalImage, (double)maxHeight/originalHeight, 3);
		}
	
		return result;
	}//end of private BufferedImage resizeToPrint

	/**
	 * True when the shell has an intra photo, or when any active annotation of the shown image has
	 * one of the listed type codes.
	 */
	private boolean needForAnnotationImage()
	{
		ImageControl ictr = getImageControl();
		if (ictr == null || ictr.getImageView() == null)
			return false;
		
		Shell sh = (Shell) m_Project.getShell();
		if(sh != null && sh.getIntraImage() != null)
	    {
			return true;
	    }
	  
		// annotation types that need the annotation image
		int [] types = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};
				
		for( CAnnotation annotation : ictr.getImageView().getViewImage().getCImage().getActiveCAnnotations()){
			int annType = annotation.getType();

		    for(int i=0; i< types.length; i++){
		    	if(annType == types[i]){
		    		return true;
		    	}
		    }
		}//end of for( CAnnotation annotation : ...){
		return false;
	}
	
	/**
	 * Collects the measurements of the visible teeth.
	 * In golden ratio mode the ratio is shown as a decimal, otherwise as a percentage.
	 */
	private Collection<ToothMeasurements> getTeethMeasurements(){
		
		// Works on copies of the teeth in reverse order and skips hidden teeth. Each row has
		// height and width in mm with two decimals, and the tooth number in the chosen standard.
		// The ratio reads like 0.56 in golden ratio mode, otherwise as a truncated whole percent
		// such as 78 %. The shade is its name or, when the name is missing or custom, RGB values
		// such as (230,220,200).
		Collection<ToothMeasurements> teethMeasurements = new ArrayList<>();

		// set dental tooth data
		TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
		if(teethHolder == null){
			return teethMeasurements;
		}

		ArrayList<IControl> teeth = new ArrayList<>();
		teeth.addAll(teethHolder.copy(teethHolder.getTeeth()));
		
		System.out.println("getTeethMeasurements() : got teeth count: " + teeth.size());
		
		// reverse the order of the teeth
		Collections.reverse(teeth);
		
		for(IControl t : teeth)
		{
			Tooth tooth = (Tooth)t;
			
			if (tooth == null || !tooth.isVisible()) {
				continue;
			}

			// update the tooth box points if they have not been updated
			tooth.updatePoints();
			ToothMeasurements measurements = new ToothMeasurements();
			measurements.setToothHeight( String.format("%.2f mm",tooth.getBoxHeight()));
			measurements.setToothWidth(  String.format("%.2f mm",tooth.getBoxWidth()));
			measurements.setToothNumber( String.format("%s",tooth.getToothNumber(m_ToothNumberStandard) ));
			if(tooth.isGoldenRatioOn()){
				//show ratio like 0.56
				measurements.setToothRatio( String.format("%.2f",tooth.getBoxRatio() ));
			}else{
				//show % value like 78 %
				measurements.setToothRatio(String.format("%d %%", (int)tooth.getBoxRatio() )   );	
			}
			Color shadeColor = tooth.getShade();
			String shadeName = tooth.getShadeName();
			if(shadeName == null || shadeName.isEmpty() || shadeName.equalsIgnoreCase("custom")){
				if( shadeColor != null ){
					//show shade colors RGB
					shadeName = String.format("(%d,%d,%d)",  shadeColor.getRed(), 
						shadeColor.getGreen(), shadeColor.getBlue()  );
				}	
			}//end if no name for shade.
			measurements.setToothShade( shadeName );
		
			teethMeasurements.add(measurements);
		}  	
		return teethMeasurements;
	}//private Collection<ToothMeasurements> getTeethMeasurements()
	
	/**
	 * @return images and annotations
	 */
	public BufferedImage getAnnotationsImage(){
		// Renders the shown image with annotations and measurements through a print-mode ImageView
		// at scale 1, and draws all overlay painters on top into an ARGB copy. Without a view
		// image the plain display image is returned.
		BufferedImage mInfoImage = getImageControl().getImageView().getDisplayImage();
		
		if(getImageControl().getImageView().getViewImage() != null)
		{
			CDecodedImage displayedDImage = getImageControl().getImageView().getViewImage();
			ImageView  imageView = new ImageView( displayedDImage);
			imageView.setShowAnnotationsMode(true);
			imageView.setShowMeasurementsMode(true);
			imageView.setImageScale(1.0);//requires scale = 1.0			
			imageView.setIsPrinting(true);
			imageView.updateScreenImage();
			 
			//Make a copy of it
			CDecodedImage dImageCopy = new CDecodedImage( displayedDImage.getCImage() );
			BufferedImage mInfoImage2 = displayedDImage.getDisplayImage( true);
		
			int w = mInfoImage2.getWidth();
			int h = mInfoImage2.getHeight();
			BufferedImage scaledImage = new BufferedImage( w,h, BufferedImage.TYPE_INT_ARGB );
			
			Graphics2D g = scaledImage.createGraphics();
			g.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		    g.setRenderingHint(  RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		    g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);  

			Rectangle visualRect = new Rectangle(0,0, w,h);

			g.setClip(0,0, w, h);
			imageView.paintImage(g, null, true);
			
			IImageControlPaintListener.ImageControlPaintData pdata = new IImageControlPaintListener.ImageControlPaintData(g, visualRect,1.0);
			m_ImageControlHandler.imageContolPaint(pdata);

		    
			g.dispose();
			
			dImageCopy.setImage(scaledImage);
			dImageCopy.setDisplayImage( scaledImage );
			dImageCopy.setProcessedImage( scaledImage);
			
		
			mInfoImage = dImageCopy.getDisplayImage( true);
		}
		return mInfoImage;
	}

 
    /**
     * Renders the display image with an outline-only copy of the teeth holder masked by the smile
     * area. It then crops around the holder with a margin of half its box on each side. A 100 x 40
     * box at (500, 300) gives a crop from (450, 280) of 200 x 80, clamped to the image. Without a
     * teeth holder the result is null.
     */
    public BufferedImage getSmileImage()
    {
    	BufferedImage img = getImageControl().getImageView().getDisplayImage();
    	
        if(getImageControl().getImageView().getViewImage() != null)
        {
            CDecodedImage cData = getImageControl().getImageView().getViewImage();
            new CDecodedImage(cData.getCImage());
        
            //get only the display image
            BufferedImage imgOrig = cData.getDisplayImage(true);

            //create the fullsize overview image
            img = new BufferedImage(imgOrig.getWidth(), imgOrig.getHeight(), BufferedImage.TYPE_INT_ARGB);
            
            //get the gaphics from image
            Graphics2D g2D_0 = img.createGraphics();

                    
            g2D_0.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2D_0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D_0.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2D_0.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2D_0.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            
            //draw original dental image
            g2D_0.drawImage(imgOrig, 0,0,null);

            Rectangle rect = new Rectangle(0,0, imgOrig.getWidth(), imgOrig.getHeight());
            g2D_0.setClip(0,0, imgOrig.getWidth(), imgOrig.getHeight());
            
            // The copy is drawn with view scale 0.10 on the full-size canvas.
            double scale = 0.10;
            
            //draw teethholder
            TeethHolder check = m_Project.getShell().getTeethHolder();
            if(check != null)
            {
            	SmileArea area = m_Project.getShell().getSmileArea();
            	TeethHolder th = check.copy();
            	th.m_forcemac = true;
            	th.setVisible(true);
            	th.setViewScale(scale);
            	th.setOutlineStyle(true);
            	th.setAnnotations(false);
            	th.setToothEditEnabled(false);
            	th.setShowEmptyBoxes(false);
            	th.setShowOutlines(false);
            	th.setSmileArea(area);
            	th.calcBoxPoints();
            	th.draw(g2D_0, rect, scale);
            	check = th;
            }
            
            g2D_0.dispose();
            
            //prepare return image
            BufferedImage returnImage = img;
            
            //crop image around the teeth holder bounds, no teeth holder gives no image
            if(check != null)
            {
                TeethHolder con = check;            
                Rectangle r = con.getBoundBox();

                //crop result as small image
                int dx = (int)( r.getWidth() / 2.0);
                int dy = (int)( r.getHeight() / 2.0);

                //add margin to the image
                r.x -= dx;
                r.y -= dy;
                r.width += 2*dx;
                r.height += 2*dy;

                //correct margin
                if(r.x < 1) r.x = 1;
                if(r.y < 1) r.y = 1;
                if(r.y + r.height > img.getHeight()) r.height = img.getHeight() - r.y - 1;
                if(r.x + r.width > img.getWidth()) r.width = img.getWidth() - r.x - 1;

                System.out.println("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");

                returnImage = ImageTools.cropImage(img, r.x, r.y, r.x + r.width, r.y + r.height, true);
            }
            else
            {
            	returnImage = null;
            }
            img = returnImage;
        }
        
        return img;
    }
    
    /**
     * Returns null without a teeth holder; otherwise the image generator draws the teeth on an 800
     * x 600 image.
     */
    public BufferedImage getTeethImage()
    {
    	BufferedImage imgt = null;
    	
    	TeethHolder teeth = m_Project.getShell().getTeethHolder();
    	if(teeth == null)
    	{
    		return imgt;
    	}
    	
    	imgt = SmileDesignImageGenerator.getTeethImage2(teeth, true, 800, 600, false);

    	return imgt;
    }
    
    
    /**
     * Draws an outline copy of the teeth holder, with boxes and annotations, at scale 1 over an
     * empty ARGB image the size of the shown image. It crops around the teeth with a margin of
     * caliber * 1000 pixels per side. A caliber below 0.001 or above 1 becomes 6 / 35 = 0.171, a
     * margin of 171 pixels.
     */
    public BufferedImage getTeethImageA()
    {
        BufferedImage img = getImageControl().getImageView().getDisplayImage();

        if(getImageControl().getImageView() != null)
        {
            BufferedImage img2 = getImageControl().getImageView().getViewImage().getDisplayImage(true);

            //create the fullsize overview image
            img = new BufferedImage(img2.getWidth(), img2.getHeight(), BufferedImage.TYPE_INT_ARGB);

            //get the gaphics from image
            Graphics2D g2D = img.createGraphics();

            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            Rectangle rect = new Rectangle(img2.getWidth(), img2.getHeight());

            double scale = 1.0;

            //draw teethholder
            TeethHolder check = m_Project.getShell().getTeethHolder();
            if(check != null)
            {
                TeethHolder th = check.copy();
                th.m_forcemac = true;
                th.setVisible(true);
                th.setOutlineStyle(true);
                th.setAnnotations(true);
                th.setToothEditEnabled(false);
                th.setShowEmptyBoxes(false);
                th.setShowBoxes(true);
                th.setShowOutlines(true);

                th.setSimTransparency(0);
                th.setTransparency(0);

                th.setSmileArea(null);
                th.calcBoxPoints();
                th.setTextFadeOut(false);
                th.draw(g2D, rect, scale);
                check = th;
            }

            g2D.dispose();

            //prepare return image
            BufferedImage returnImage = img;

            if(check != null)
            {
                //crop image from teeths
                TeethHolder con = check;
                Rectangle rect2 = con.getBoundsTeeth();
                double caliber = con.getCaliber();

                //fall back to a default caliber when the measured one is out of range
                if(caliber < 0.001) caliber = 6.0/35.0;
                if(caliber > 1.) caliber = 6.0/35.0;

                rect2.x = (int)(rect2.x - caliber * 10 * 100);
                rect2.y = (int)(rect2.y - caliber * 10 * 100);

                rect2.height = (int) (rect2.height + caliber * 20 * 100);
                rect2.width = (int) (rect2.width + caliber * 20 * 100);

                //correct margin
                if(rect2.x < 1) rect2.x = 1;
                if(rect2.y < 1) rect2.y = 1;
                if(rect2.y + rect2.height > img.getHeight()) rect2.height = img.getHeight() - rect2.y - 1;
                if(rect2.x + rect2.width > img.getWidth()) rect2.width = img.getWidth() - rect2.x - 1;

                System.out.println("getSmileImage: crop: pos:("+rect2.x+","+rect2.y+"), size:("+rect2.width+","+rect2.height+") calib: "+caliber);

                returnImage = ImageTools.cropImage(img, rect2.x, rect2.y, rect2.x + rect2.width, rect2.y + rect2.height, true);
            }
            else
            {
                returnImage = null;
            }
            img = returnImage;
        }
        return img;
    }

    
    /**
     * Copies the intra photo and, when teethOverlay is true and a teeth holder exists, draws a
     * copy of the holder converted to intra coordinates as a dark grey outline at view scale 0.5.
     * The shell's own holder is not changed.
     */
    public BufferedImage getIntraOralImage(boolean teethOverlay)
    {
        BufferedImage imgi = null;

        Shell shell = (Shell)m_Project.getShell();

        if(shell != null && shell.getIntraImage() != null)
        {
        	imgi = ImageTools.createCopy(shell.getIntraImage().getImage());
            
        	if(teethOverlay)
            {
                TeethHolder holder =  shell.getTeethHolder();
                if(holder != null)
                {
					TeethHolder m_TeethHolder = holder.copy();
					TeethHolderController th = new TeethHolderController(null, m_TeethHolder);
					adjustTeethHolderToIntraImage(m_TeethHolder, th);
					m_TeethHolder.setContoller(new TeethHolderController(null, m_TeethHolder));
					

					LayerImage img = (LayerImage)shell.getIntraImage();
					
					Graphics2D g2D_0 = imgi.createGraphics();
		            
		            g2D_0.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		            g2D_0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		            g2D_0.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					
		            Rectangle area = new Rectangle(0,0, imgi.getWidth(), imgi.getHeight());
		            
		            m_TeethHolder.setTransparency(0);
		            m_TeethHolder.setShowOutlines(true);
		            m_TeethHolder.setOutlineStyle(Color.DARK_GRAY);
		            
		            m_TeethHolder.setViewScale(0.5d);
		            m_TeethHolder.drawSimpleShapeStyle(g2D_0, area, true);
		            
		            g2D_0.dispose();
                }
            }
        }
                
        return imgi; 
    }

    
    /**
     * Converts a copy of the teeth holder to match the intra layer, then lets the image generator
     * combine them. It needs both a teeth holder and an intra layer.
     */
    public BufferedImage getIntraOralImage2()
    {
    	BufferedImage sImage = null;
    	
		if (!(m_Project != null && m_Project.getShell() != null))
		{
			return null;
		}
		
		getImageControl();
    	
    	Shell shell = (Shell)m_Project.getShell();

		if (shell != null && shell.getIntraImage() != null)
		{
			shell.getIntraImage().getImage();
		}
		
    	TeethHolder tc = shell.getTeethHolder().copy();

    	LayerImage img = (LayerImage)shell.getIntraImage();

        TeethHolderController th = m_TeethHolderController;

        adjustTeethHolderImageMode(img, th, tc);

        sImage = SmileDesignImageGenerator.getIntraImage(img.getDecodedImage(), tc);

    	return sImage;
    }

    /**
     * Returns the original image of the shown view image, before any overlays, or null without a
     * view.
     */
    private BufferedImage getBeforeImage()
    {
    	BufferedImage imgb = null;
    	ImageView imgview = null;

    	imgview = getImageControl().getImageView();
    	if(imgview != null)
    	{
    		CDecodedImage decodedImg = imgview.getViewImage();
    		imgb = decodedImg.getOrigImage();
    		
    	}

    	return imgb;
    }

    
    /**
     * Ends editing and opens the report dialog with a provider that builds the content on demand.
     * The written file is opened with the desktop application when the dialog returns OK and the
     * file exists.
     */
    protected void onSaveReport()
    {
        if(!isImageOpen()) return;

        finishCurrentControl();

        SmileDesignReportDlg2 dlg = new SmileDesignReportDlg2(m_MainFrame, m_App.getImagingProxy(), m_App.getBaseProxy(), m_Patient, m_CUser);

        dlg.setReportDataProvider(new ReportDataProvider(){

            public SmileDesignReportData getReportData()
            {
                return createReportContent();
            }});

        dlg.setVisible(true);


        try
        {
            if(dlg.getReturnValue() == JOptionPane.OK_OPTION)
            {
                File f = dlg.getFile();
                if(f != null && f.exists())
                {
                    Desktop.getDesktop().open(f);
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Older report path. It registers the report jar files, asks for clinic, comments and a
     * target, and keeps clinic and comments for the next call. It then builds the content and
     * exports a PDF, with progress at 10, then 40 and 10 more per generator callback.
     */
    protected void onSaveReportOld()
    {
        if(!isImageOpen()) return;

        //plugin packed jar file to load jasperreports jars
        try
        {
            ExtJarLoader.addFile("jasperreports-6.0.0.jar");
            ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
            ExtJarLoader.addFile("htmlcomponent.jar");
            ExtJarLoader.addFile("jasperreports-javaflow-6.0.0.jar");

            ExtJarLoader.addFile("commons-beanutils-1.9.2.jar");
            ExtJarLoader.addFile("commons-collections-3.2.1.jar");
            ExtJarLoader.addFile("commons-digester-2.1.jar");


            ExtJarLoader.addFile("itextpdf-5.5.0.jar");
        }
        catch(Throwable e)
        {
            e.printStackTrace(System.out);
            String name = e.getMessage();
            JOptionPane.showMessageDialog(m_MainFrame, name, "SmileDesign Report jasper jar loading",JOptionPane.ERROR_MESSAGE);
        }

        File file = null;

        String title = "Smile Design Laboratory Report";
        SmileDesignReportDlg dlg2 = new SmileDesignReportDlg(m_MainFrame, title, true);

        dlg2.setClinic(m_LabReportClinic);
        dlg2.setComments(m_LabReportComments);
        dlg2.setVisible(true);

        if(dlg2.getReturnValue() != JOptionPane.OK_OPTION)
        {
            System.out.println("onSaveReport canceled");
            return;
        }

        System.out.println("smiledesign report file: "+dlg2.getFolder());

        m_LabReportClinic = dlg2.getClinic();
        m_LabReportComments = dlg2.getComments();
        file = new File(dlg2.getFolder());

        System.out.println("onSaveReport");
        if(file != null)
        {
            createProgressMonitor("Creating Smile Design Report");
            updateProgressMonitor(10);

            SmileDesignReportData data = createReportContent();
            data.setReferringClinic(dlg2.getClinic());
            data.setDocumentComments(dlg2.getComments());

            SmileDesignReportGenerator mReportGenerator = new SmileDesignReportGenerator();
            mReportGenerator.init(m_App.getBaseProxy());
            mReportGenerator.setReport(data);
            mReportGenerator.setProgressListener(new ActionListener()
            {
                // Each generator callback moves the progress by 10 from 40: 40, 50, 60, and so on.
                int progressCount = 40;

                public void actionPerformed(ActionEvent arg0)
                {
                    System.out.println("SmileDesignReportGenerator: progress update:"+arg0.getID()+" "+arg0.getModifiers());
                    updateProgressMonitor(progressCount);
                    progressCount += 10;
                }
            });

            mReportGenerator.exportToPdf(file.getAbsolutePath());

            stopProgressMonitor();

            if(dlg2.isLaunchReport())
            {
                try
                {
                    Desktop.getDesktop().open(file);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                JOptionPane.showMessageDialog(m_Panel, new String("SmileDesign Report created"));
            }

            stopProgressMonitor();
        }
    }

    /**
     * Saves the view position, then ends editing and releases every painter and controller of the
     * shell.
     */
    public void onCloseShell()
    {
        saveImageViewPosition();
        finishCurrentControl();
        releaseAllCurrentControls();
    }

    /**
     * Action that only logs its name and its command string, which is the name prefixed by
     * Command.
     */
    class SomeAction extends AbstractAction
    {
        public SomeAction(String name)
        {
            super();
            this.putValue(AbstractAction.NAME, name);
            this.putValue(AbstractAction.ACTION_COMMAND_KEY, "Command: "+name);
        }

        public void actionPerformed(ActionEvent e)
        {
            System.out.println("Name: "+this.getValue(AbstractAction.NAME));
            System.out.println(e.getActionCommand());
        }
    }

    /**
     * Adapter that registers one IControl as painter on the handler. It sets quality hints, draws
     * the control with the handler's rectangle and scale, and forwards zoom changes as view scale.
     * zorder only appears in toString; the layer that counts is the one given when registering.
     */
    final class ImagePaint implements IImageControlPaintListener
    {
    	Shell m_Shell;
    	IControl m_Control;
    	ImageControl m_ImageControl;
    	int zorder = 0;

		public ImagePaint(Shell shell, ImageControl imageControl, IControl contro)
		{
			m_Shell = shell;
			m_ImageControl = imageControl;
			m_Control = contro;
		}

		public String toString()
        {
	        String r = "";

	        r += ((super.toString() != null) ? (super.toString()) : "");

	        String ds_shell = (m_Shell != null) ? (String.format("%d", m_Shell.getIndex())) : "null";
	        String ds_ctrl = (m_Control != null) ? (m_Control.getClass().getSimpleName()) : "null";
	        String ds_ic = (m_ImageControl != null) ? (m_ImageControl.getClass().getSimpleName()) : "null";

	        r = (String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n", r, ds_shell, ds_ctrl, ds_ic, zorder));

	        return r;
        }


		public void imageContolPaint(ImageControlPaintData data)
        {
			// A null control draws nothing, so a painter made for a missing item is harmless.
			if(m_Control != null)
			{
				data.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				data.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				data.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				data.g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				//draw the control overlay on the image
				m_Control.draw(data.g, data.rect, data.scale);
			}
        }


		public void imageContolScale(double scale)
        {
			if(m_Control != null)
			{
				m_Control.setViewScale(scale);
			}

        	return;
        }
	}
}
