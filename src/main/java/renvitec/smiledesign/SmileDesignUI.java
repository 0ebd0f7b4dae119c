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

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener{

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

	private final JPanel m_Panel;
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;

	private JPanel m_ImportTaskPanel;


	SmileDesignImageList m_ProjectImageBrowser;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencySlider2;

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

	private SmileDesignCadCamExport m_CadCamExport;

	private final String LAST_USED_FOLDER ="Romexis.SmileDesign.LastUsedFolder";


	// Zorder constants
	private static final int ZORDER_INTRAORAL=15;
	private static final int ZORDER_SMILEAREA=40;
	private static final int ZORDER_TEETHOLDER=30;
	private static final int ZORDER_ROTATESCALE=16;
	private static final int ZORDER_ALIGN=14;
	private static final int ZORDER_TEETHOLDER_CONTROLLER=100;
	private static final int ZORDER_SMILEAREA_CONTROLLER=101;
	private String m_ToothNumberStandard = new String("FDI");
	SmileDesignDB m_DB;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;

	private IImagingServices m_ImagingService;

	private int m_TeethShapeStyle = 113;
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;

	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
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

	Timer m_LoadTimer = null;
	int m_LoadTimerTryCount = 0;
	private ProgressMonitor m_ProgressMonitor;
	private String m_LabReportClinic = new String("");
	private String m_LabReportComments = new String("");


	// Constructor
	public SmileDesignUI(SmileDesignModule module)
	{

		m_Panel = new JPanel();
		m_Panel.setBorder(BorderFactory.createEmptyBorder());

		m_Panel.setOpaque(false);

		// When the panel is hidden, reset the image frame mode
		// and hide the open dialogs
		m_Panel.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentHidden(ComponentEvent ce){
				System.out.println("SmileDesign::hidden");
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

	public void createMainPanel(JPanel jp)
	{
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
		m_TransparencySlider.setOpaque(false);
		m_TransparencySlider.setToolTipText(ResImg.L_TEETH_TRANSPARENCY);
		// Set middle value to display
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		m_TransparencySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Slider changes are ignored until an image is open.
				if (isImageOpen())
					onTransparencySliderChange(e);
			}
		});

		m_SimTransparencySlider =  new JSlider();
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		// Simulation transparency starts at 0.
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
		m_TransparencySlider2.setOpaque(false);
		m_TransparencySlider2.setToolTipText(ResImg.L_INTRAORAL_TRANSPARENCY);
		// Intraoral transparency also starts at the range midpoint, 50 by default.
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

		m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider, m_TransparencySlider2, m_SimTransparencySlider, m_SimTempSlider);

		// Create adjustment dialog.
		m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(),m_Panel, m_App, m_ImageFrame, true);
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg);


		JPanel fitPanel;
		if (FadeBoxPanel.m_BlackMode){
			fitPanel = new JPanel();
		}
		else
		{
			fitPanel = new GradientJPanel(FadeBoxPanel.m_ToolBarBGBottom, false, false, 0, 0, 16);
			fitPanel.setBackground(FadeBoxPanel.m_ToolBarBGTop);
		}
		fitPanel.setLayout(new BoxLayout(fitPanel, BoxLayout.X_AXIS));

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
		// Width is fixed at the minimum width; the large height lets the panel stretch vertically
		// inside the box layout.
		dialogWindow.setMaximumSize(new Dimension(ps.width,9999));

		JPanel imageFrame = m_ImageFrame.getMainPanel();
		imageFrame.setOpaque(false);


		// Remove the second component of the image frame panel.
		imageFrame.remove(1);

		JPanel volumeAreaPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		volumeAreaPanel.setOpaque(false);

		volumeAreaPanel.add(imageFrame);
		volumeAreaPanel.add(Box.createHorizontalStrut(6));

		fitPanel.add(PanelFactory.wrapInAScrollPane(dialogWindow, true));

		volumeAreaPanel.add(fitPanel);

		m_ImageFrame.frameMoved();
		m_VolumePanel.add(volumeAreaPanel);

		// Add import button.
		m_ProjectImageBrowser.setImportButton(m_ImportTaskPanel);

		// Disable all buttons.
		disableSmileDesignButtons();

		// Setting 61 set to "US" (any case) selects ADA tooth numbering; any other value, empty or
		// null gives FDI.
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
		// initInstance runs after getInstance; the instance fetched first is the one reloaded and
		// given the listener.
		TeethLibraryUI.initInstance(m_App,m_MainFrame);

		instance.reload();

		m_TeethLibraryList = instance.createTeethListDialog();


		m_ImageFrame.setSmileDesignLibrary(m_TeethLibraryList);

		// Add event handler
		instance.addActionListener(new ITeethLibrarySelectionListener(){
			@Override
			public void onSelected(TeethLibraryUI.TeethLibraryElement teethElem) {
				if (!isImageOpen()) return;

				System.out.println("SmileDesignUI: got selection from Library: "+teethElem.title);
				// A library pick is sent as a selected (state 1) press of button 118, carrying the
				// chosen shape id.
				onTeethHolder(
						1,118,
						teethElem.shapeId);
			}
		});
	}


	protected void onTransparencySliderChange2(ChangeEvent e)
	{
		// The shell is cast before the null checks, so m_Project and its shell must be set; the
		// slider listeners guard this only with isImageOpen().
		Shell shell = (Shell)m_Project.getShell();
		// With an intra image overlay open, its transparency and the stored layer's transparency
		// both follow the slider; otherwise the value goes to an active rotate and scale
		// controller.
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
				if (ae.getSource() instanceof AbstractButton)
					state = ((AbstractButton)ae.getSource()).isSelected() ? 1 : 0;

				if(m_Project != null && m_Project.getShell()!=null)
				{
					// A view button event carrying modifier value 110 only repaints, so the
					// current control is not finished and the view state stays unchanged.
					if (ae.getModifiers()==110 && (cmd == 106 || cmd == 104 || cmd == 107 || cmd == 105 || cmd == 111)){
						System.out.println(" deselect skipped for view button id:"+cmd);
						getImageControl().repaint();
						return;
					}



					// Finishing the active control is skipped for delete (108), print (111), color
					// pick (118), tooth shade (201), cmd 110 and events with modifier 200, so
					// these act on the control that is still open.
					if (cmd != 110 && cmd != 108 && ae.getModifiers() != 200 && cmd != 201 && cmd != 111 && cmd != 118)
					{
						// have we got finished active controls
						finishCurrentControl();
						getImageControl().repaint();
					}

					// A deselected toggle (state 0) for these ids ends the tool: the mask is
					// checked and no handler in the switch runs.
					if(state == 0 && (102 == cmd
							|| 101 == cmd
							|| 113 == cmd
							|| 114 == cmd
							|| 115 == cmd
							|| 116 == cmd
							|| 117 == cmd
							|| 200 == cmd)) {

						checkForMask();
						getImageControl().repaint();
						return;
					}

					switch(cmd)
					{
						case 100:
							onAlignImage(state);
							break;
						case 101:
						case 112:
						case 113:
						case 114:
						case 115:
						case 116:
						case 117:
							// An empty shape id makes onTeethHolder show the tooth holder rather
							// than load a library shape.
							onTeethHolder(state, cmd, new String()/* empty means show toothholder */);
							break;
						case 102:
							onSmileArea(state);
							break;
						case 103:
							onImportIntraImage(state);
							break;
						case 104:
							onShowHide(state);
							break;
						case 106:
							onShowIntraOral(state);
							break;
						case 107:
							onSmileAreaLine(state);
							break;
						case 108:
							onDelete(state);
							break;
						case 111:
							onPrint(state);
							break;
						case 118:
							onPickColorChange(ae);
							break;
						case 119:
							onBeforeAfter();
							break;
						case 201:
							onToothShadeChange(ae);
							break;
						case 202:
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

	protected void onToothShadeChange(ActionEvent ae) {

		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem)
		{
			ColorSelectionStripe.ColorItem ci = (ColorSelectionStripe.ColorItem)ae.getSource();

			// The shell is marked modified before the shade is applied, even when no tooth holder
			// exists.
			Shell shell = (Shell) m_Project.getShell();
			shell.setModified();

			TeethHolder teethHolder = shell.getTeethHolder();
			if (teethHolder!=null)
				teethHolder.setToothShade(ci.color,ci.title);
			LayerImage li = (LayerImage) shell.getSelectedImage();
			// Teeth are shown again only when a layer image is selected.
			if (li!=null){
				showTeeth(true);
			}

			m_ImageFrame.repaintFrame();

		}
	}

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
	 * State 1 enters clone brush mode with teeth hidden; state 0 leaves it and shows the teeth
	 * again.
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

			// The image control runs this action to leave clone brush mode itself, which also
			// clears the button's selection.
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
	 * State 0 hides the teeth, any other state shows them.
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
	 * Always returns the image control at index 0, creating it when the frame has none or it is
	 * null. The handler is attached only on the first call, so a control recreated later does not
	 * get it.
	 */
	public ImageControl getImageControl()
	{
		ImageControl decodeControl;
		// getImageContol(0) can still return null after creation, which is handled below.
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

		if (m_ImageControlHandler == null)
		{
			m_ImageControlHandler = new ImageControlHandler();
			decodeControl.setImageControlHandler(m_ImageControlHandler);
		}

		return decodeControl;
	}
}
