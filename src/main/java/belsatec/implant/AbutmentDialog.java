/*
 * Implements a modal Swing dialog that edits an abutment's diameters, lengths, angles, name and
 * colour, shows it in a 2D preview and, when rendering is enabled, a Java 3D preview, and passes
 * the result to an IImplantActionController. Each numeric field has a ValidValueChangeListener
 * that clamps the typed value and calls updateAbutmentData, which writes changed values into the
 * working AbutmentData and starts a delayed preview refresh. Hover and focus flags on the fields
 * decide which parts AbutmentView draws more strongly and which guide lines it adds. Callers seed
 * the data with resetAbutment or setAbutmentData and then call setDlgVisible, which starts the
 * renderer and the first preview update. The OK and Update buttons re-read the fields, build the
 * voxelised 3D data and hand the controller an Abutment built from the working one; close compares
 * against the original data and may ask before discarding.
 */
package belsatec.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point2d;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RenderInit;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PointProjection;
import sellemex.types.CImplant;
import sellemex.typesg.Abutment;

/**
 * Dialog for defining implant's abutment geometry and converting it to implant model.
 */
public class AbutmentDialog extends RxDialog implements ModelChangeListener, IColorReceiver
{
	/**
	 * Receives add, update, delete and rotation requests. It may be null, as in main, and the
	 * constructor then registers no model listener.
	 */
	private IImplantActionController m_ActionController = null; 
	/**
	 * Kept current by modelChangePerformed; setAbutmentData reads this implant's abutment to fill
	 * the fields.
	 */
	private CImplant m_CurrentImplant = null;
	
	JPanel 				m_basePanel;
	JPanel 				m_horizContentPanel;
	AbutmentModelRenderer 	m_3dPreviewPanel;
	/**
	 * Working data that the fields edit. resetAbutment replaces it, setAbutmentData creates it if
	 * missing, and close sets it to null.
	 */
	AbutmentData 		m_abutmentData;
	AbutmentView 		m_abutmentView;
	JLabel 				m_abutmentHelpText;

	/**
	 * Fixed pixel sizes used to build the Dimension fields below, so the property, 2D and 3D
	 * panels keep fixed widths and heights.
	 */
	int dimPanel2dHeight = 274;
	int dimPanel3dHeight = 300;
	int dimPropertiesWidth = 190;
	int dimPreview2dWidth = 200;
	int dimPreview3dWidth = 240;
	
	Dimension m_propertyPanelSize = new Dimension(dimPropertiesWidth, dimPanel2dHeight);
	Dimension m_preview2DPanelSize = new Dimension(dimPreview2dWidth, dimPanel2dHeight);
	Dimension m_preview3DPanelSize = new Dimension(dimPreview3dWidth, dimPanel3dHeight);	
	Dimension m_dialogDims = new Dimension(700, 470);
	
	JLabel m_abutmentNameLabel = new JLabel(ResBase.L_COMMENT + ":");
	JLabel m_diamOcclusalLabel = new JLabel(ResImg.L_OCCLUSAL_DIAMETER+":");
	JLabel m_diamAtConnectionLabel = new JLabel(ResImg.L_COLLAR_DIAMETER+":");
	JLabel m_diamPlatformLabel = new JLabel(ResImg.L_PLATFORM_DIAMETER+":");
	JLabel m_lengthExtLabel = new JLabel(ResImg.L_EXTENSION_LENGTH+":");
	JLabel m_heightCollarLabel = new JLabel(ResImg.L_COLLAR_HEIGHT+":");
	JLabel m_extInclinationLabel = new JLabel(ResImg.L_EXTENSION_ANGLE+":");
	JLabel m_tiltAngleLabel = new JLabel(ResImg.L_TILT_ANGLE +":");
	
	
	private RxTextField m_ColorField;
	int txtFieldCols = 2; // two numeral integers e.g. 31.25
	int txtValMaxLength = 5; // max decimal point (5) optional -> 99.99
	RxTextField m_AbutmentNameTxt = new RxTextField(10);
	RxTextField m_diamOcclusalTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	RxTextField m_diamAtConnectionTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	RxTextField m_diamPlatformTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	RxTextField m_lengthExtTxt = new RxTextField(txtFieldCols, txtValMaxLength);	
	RxTextField m_lengthCollarTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	RxTextField m_extInclinationTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	RxTextField m_tiltAngleTxt = new RxTextField(txtFieldCols, txtValMaxLength);
	
	JToggleButton m_ColorButton;
	ColorChooserDlg m_ColorDlg;
	int m_addingAbutment = 0;
	/**
	 * Passed to updatePolygonShapesForAbutment on every 2D paint, so the outline polygons are
	 * rebuilt for a 200 x 274 area.
	 */
	int m_previewHeight = dimPanel2dHeight;
	int m_previewWidth = dimPreview2dWidth;
	JToggleButton m_AbutmentDlgButton;
	/**
	 * Scale handed to every AbutmentData this dialog creates.
	 */
	double m_2dPreviewScale = 0.11;
	/**
	 * Default colour until setColor runs. updateAbutmentData stores it as an ARGB int, and both
	 * previews draw with it.
	 */
	Color m_abutmentColor = Color.GREEN;
	Frame m_DialogOwner;
	JButton m_updateBtn;
	/**
	 * Set only when setAbutmentData loads values from a current implant; it decides whether
	 * onUpdateAbutment also calls matchCurrentAbutment.
	 */
	boolean updateExistingAbutment = false;
	/**
	 * Set when updateAbutmentData or setColor sees a changed value; the delayed preview thread
	 * clears it after refreshing.
	 */
	boolean m_propertyValuesChanged = false;
	/**
	 * Milliseconds used both as the debounce wait in onStartDelayedPreviewUpdate and as the poll
	 * interval while a 3D update is running.
	 */
	static final long UPDATE_PREVIEWS_DELAY = 300;
	/**
	 * Set on the event thread while the 3D model is rebuilt; updatePreviews worker threads wait
	 * while it is true before queueing another rebuild.
	 */
	boolean m_updating3dPreview = false;
	private boolean m_RenderingEnabled = false;
	
	private JSlider m_RotationSlider;
	private ChangeListener m_SliderListener;
	JLabel m_RotDegreeLabel;
	/**
	 * Original data given to setAbutmentData, or null for a new abutment. close compares against
	 * it and updateAbutmentDataToPlan writes into it.
	 */
	AbutmentData m_abutmentDataOrig;
	/**
	 * Read in the 3D update's finally block, where true marks the working abutment clean.
	 */
	boolean initializingViews = false;
	
	// hover states
	Boolean m_occlusalDiamHoover = false;
	/**
	 * Each hover flag pairs with a focus flag below; drawAbutment treats a field as active when
	 * either one is set.
	 */
	Boolean m_collarDiamHoover = false;
	Boolean m_platformDiamHoover = false;
	Boolean m_extensionLengthHoover = false;
	Boolean m_collarLengthHoover = false;
	Boolean m_extensionAngleHoover = false;
	Boolean m_tiltAngleHoover = false;
	
	// focus states
	Boolean m_occlusalDiamFocus = false;
	Boolean m_collarDiamFocus = false;
	Boolean m_platformDiamFocus = false;
	Boolean m_extensionLengthFocus = false;
	Boolean m_collarLengthFocus = false;
	Boolean m_extensionAngleFocus = false;
	Boolean m_tiltAngleFocus = false;

	/**
	 * Set by resetAbutment. When true, Update deletes the current implant's abutment and adds a
	 * new one instead of copying into the original data.
	 */
	boolean m_replaceLibAbutment = false;
	// 1 = all values valid, otherwise the code of the failed check
	int m_abutmentValidity = 1;
	
	/**
	 * createGUI runs before setLocationRelativeTo because it ends with pack(), so the dialog's
	 * size is known when it is centred on the owner.
	 */
	public AbutmentDialog(Frame dialogOwner, IImplantActionController actionController, boolean renderingEnabled)
	{
		super(dialogOwner, ResImg.L_ABUTMENT_EDITOR, true, true);
		m_RenderingEnabled = renderingEnabled;
		m_DialogOwner = dialogOwner;
		m_ActionController = actionController;
		createGUI();
		setLocationRelativeTo(dialogOwner);
		if(m_ActionController != null){
			m_ActionController.addModelChangeListener(this);
		}
	}
	
	/**
	 * main for testing
	 */
	public static void main(String[] args) {
		// Rendering is initialised first because renderingEnabled is true here, so createGUI
		// builds the 3D preview panel; resetAbutment(false) then fills the fields with default
		// values.
		new RenderInit().init(0);
		AbutmentDialog dlg = new AbutmentDialog(null, null, true);
		dlg.resetAbutment(false);
		dlg.setDlgVisible(true);
	}
	

	/**
	 * Shows or hides the dialog. When showing, it initialises the 3D renderer first; a failure is
	 * only logged and the dialog opens without it.
	 */
	public void setDlgVisible(boolean visible){
		if(visible){
			initializingViews = true;
			try {
				if(m_RenderingEnabled && m_3dPreviewPanel != null){
					m_3dPreviewPanel.init();
				}
			}
			catch (Exception e) {
				//nonfatal, eat it
				RxLogWriter.writeLogMsg("ERROR: Failed to initialize render: " + e.getMessage());
			}
		}
		// Closing the window counts as cancel and goes through close, so unsaved edits still
		// trigger the discard prompt.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				m_ReturnValue = IDCANCEL;
				close();
			}
		});
		updatePreviews();
		// updatePreviews has only started its worker thread at this point, so the flag is cleared
		// while that work may still be pending.
		initializingViews = false; //call after updatePreviews
		setVisible(visible);
	}
	
	/**
	 * The given toggle button is deselected by close when the dialog goes away.
	 */
	public void setSource(JToggleButton abutmentDlgButton){
		m_AbutmentDlgButton = abutmentDlgButton;
	}
	
	/**
	 * Create the GUI
	 */
	private void createGUI(){
		
		// Builds a property column of two stacked sub-columns (labels and fields), the 2D preview
		// beside it, an optional 3D panel, a rotation slider row and the button row with an extra
		// Update button.
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_horizContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    	
    	// create the property panel (left)
    	JPanel propertyGroup = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    	propertyGroup.setBorder(new TitledBorder(AdmText.L_PROPERTIES));
    	
    	JPanel propertyPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Setting preferred, minimum and maximum to the same size keeps BoxLayout from stretching
		// or shrinking the column.
		propertyPanel.setPreferredSize(m_propertyPanelSize);
		propertyPanel.setMinimumSize(m_propertyPanelSize);
		propertyPanel.setMaximumSize(m_propertyPanelSize);
		propertyPanel.setSize(m_propertyPanelSize);

    	propertyPanel.add(PanelFactory.createFillerY(5));
			
		JPanel abutmentNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		abutmentNamePanel.add(m_abutmentNameLabel);
		abutmentNamePanel.add(PanelFactory.createFillerX(10));
		// The name field has no document listener, so a new name reaches the data only when
		// updateAbutmentData runs for another reason, such as OK or Update.
		m_AbutmentNameTxt.setMaxLength(99);
		abutmentNamePanel.add(m_AbutmentNameTxt);
		
		propertyPanel.add(abutmentNamePanel);
		
		// labels + fields & inc/dec buttons holder
		int rowHeight = 10;
		JPanel measureRowPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel labelRowPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Labels and fields sit in two separate columns of the same height 260; fillers are added
		// to both in matching order so each label stays level with its field.
		Dimension labelRowsize = new Dimension(110, 260);
		labelRowPanel.setPreferredSize(labelRowsize);
		labelRowPanel.setMinimumSize(labelRowsize);
		labelRowPanel.setMaximumSize(labelRowsize);
		labelRowPanel.setSize(labelRowsize);
		labelRowPanel.add(PanelFactory.createFillerY(20));
		
		JPanel fieldRowPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		Dimension fieldRowSize = new Dimension(100, 260);
		fieldRowPanel.setPreferredSize(fieldRowSize);
		fieldRowPanel.setMinimumSize(fieldRowSize);
		fieldRowPanel.setMaximumSize(fieldRowSize);
		fieldRowPanel.setSize(fieldRowSize);
		fieldRowPanel.add(PanelFactory.createFillerY(20));
		
		// Vertical gap added after each label and after some field rows.
		int fillerSize = 8;
		
		// Diam occlusal input
		labelRowPanel.add(m_diamOcclusalLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_diamOcclusalTxt.setMaxLength(rowHeight);
		// Accepted range 0.1 to 10.0 mm; the min-max focus listener below uses the same bounds.
		// The other ranges are 1.0 to 10.0 for the remaining diameters and lengths and 0.0 to 45.0
		// for both angles.
		m_diamOcclusalTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.1, 10.0));
		m_diamOcclusalTxt.setMaxLength(txtValMaxLength);
		m_diamOcclusalTxt.addMinMaxFocusListener(0.1, 10.0, this);
		final JPanel diamOcclusalPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		diamOcclusalPanel.add(m_diamOcclusalTxt);
		// The arrow buttons step the field by 0.1 mm.
		diamOcclusalPanel.add(new IncrementPanel(m_diamOcclusalTxt, 0.1, true, true));
		diamOcclusalPanel.add(new JLabel(" mm"));
		
		// Hovering marks the occlusal diameter as active, and the repaint draws the occlusal shape
		// more strongly together with its top line.
		m_diamOcclusalTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_occlusalDiamHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_occlusalDiamHoover = false;
		        paintAbutment();
		    }
		});
				
		// Focus keeps the highlight while the user types, even after the pointer leaves the field.
		m_diamOcclusalTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_occlusalDiamFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_occlusalDiamFocus = false;
		        paintAbutment();
			}
			
		});
		
		fieldRowPanel.add(diamOcclusalPanel);
		
		// Diam of the abutment on collar height
		labelRowPanel.add(m_diamAtConnectionLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_diamAtConnectionTxt.setMaxLength(rowHeight);
		m_diamAtConnectionTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_diamAtConnectionTxt.setMaxLength(txtValMaxLength);
		m_diamAtConnectionTxt.addMinMaxFocusListener(1.0, 10.0, this);
		final JPanel diamAtConnectionPanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		diamAtConnectionPanel.add(m_diamAtConnectionTxt);
		diamAtConnectionPanel.add(new IncrementPanel(m_diamAtConnectionTxt, 0.1, true, true));
		diamAtConnectionPanel.add(new JLabel(" mm"));
		
		m_diamAtConnectionTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_collarDiamHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_collarDiamHoover = false;
		        paintAbutment();
		    }
		});
		
		m_diamAtConnectionTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_collarDiamFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_collarDiamFocus = false;
		        paintAbutment();
			}
			
		});
		fieldRowPanel.add(diamAtConnectionPanel);
		
		// Diam of the abutment at the platform height
		labelRowPanel.add(m_diamPlatformLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_diamPlatformTxt.setMaxLength(rowHeight);
		m_diamPlatformTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_diamPlatformTxt.setMaxLength(txtValMaxLength);
		m_diamPlatformTxt.addMinMaxFocusListener(1.0, 10.0, this);
		final JPanel diamAtPlatformPanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		diamAtPlatformPanel.add(m_diamPlatformTxt);
		diamAtPlatformPanel.add(new IncrementPanel(m_diamPlatformTxt, 0.1, true, true));
		diamAtPlatformPanel.add(new JLabel(" mm"));
		
		m_diamPlatformTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_platformDiamHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_platformDiamHoover = false;
		        paintAbutment();
		    }
		});

		m_diamPlatformTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_platformDiamFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_platformDiamFocus = false;
		        paintAbutment();
			}
			
		});
		fieldRowPanel.add(diamAtPlatformPanel);
		fieldRowPanel.add(PanelFactory.createFillerY(fillerSize));
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		
		// Length of the occlusal part
		labelRowPanel.add(m_lengthExtLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_lengthExtTxt.setMaxLength(rowHeight);
		m_lengthExtTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_lengthExtTxt.setMaxLength(txtValMaxLength);
		m_lengthExtTxt.addMinMaxFocusListener(1.0, 10.0, this);
		final JPanel extLengthPanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		extLengthPanel.add(m_lengthExtTxt);
		extLengthPanel.add(new IncrementPanel(m_lengthExtTxt, 0.1, true), true);
		extLengthPanel.add(new JLabel(" mm"));
		m_lengthExtTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_extensionLengthHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_extensionLengthHoover = false;
		        paintAbutment();
		    }
		});

		m_lengthExtTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_extensionLengthFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_extensionLengthFocus = false;
		        paintAbutment();
			}
			
		});
		
		fieldRowPanel.add(extLengthPanel);
		
		// height of the abutment collar
		labelRowPanel.add(m_heightCollarLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_lengthCollarTxt.setMaxLength(rowHeight);
		m_lengthCollarTxt.getDocument().addDocumentListener(new ValidValueChangeListener(1.0, 10.0));
		m_lengthCollarTxt.setMaxLength(txtValMaxLength);
		m_lengthCollarTxt.addMinMaxFocusListener(1.0, 10.0, this);
		final JPanel collarHeightPanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		collarHeightPanel.add(m_lengthCollarTxt);
		collarHeightPanel.add(new IncrementPanel(m_lengthCollarTxt, 0.1, true, true));
		collarHeightPanel.add(new JLabel(" mm"));
		m_lengthCollarTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_collarLengthHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_collarLengthHoover = false;
		        paintAbutment();
		    }
		});

		m_lengthCollarTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_collarLengthFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_collarLengthFocus = false;
		        paintAbutment();
			}
			
		});
		
		fieldRowPanel.add(collarHeightPanel);
		fieldRowPanel.add(PanelFactory.createFillerY(fillerSize));
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		
		// Inclination angle of the extension in degrees
		labelRowPanel.add(m_extInclinationLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_extInclinationTxt.setMaxLength(rowHeight);
		m_extInclinationTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.0, 45.0));
		m_extInclinationTxt.setMaxLength(txtValMaxLength);
		m_extInclinationTxt.addMinMaxFocusListener(0.0, 45.0, this);
		final JPanel extInclinationPanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		extInclinationPanel.add(m_extInclinationTxt);
		// Angles step by 1 degree instead of 0.1.
		extInclinationPanel.add(new IncrementPanel(m_extInclinationTxt, 1.0, true, true));
		extInclinationPanel.add(new JLabel(" °"));
		m_extInclinationTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_extensionAngleHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_extensionAngleHoover = false;
		        paintAbutment();
		    }
		});

		m_extInclinationTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_extensionAngleFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_extensionAngleFocus = false;
		        paintAbutment();
			}
			
		});
		fieldRowPanel.add(extInclinationPanel);
		
		
		// tilt angle
		labelRowPanel.add(m_tiltAngleLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		m_tiltAngleTxt.setMaxLength(rowHeight);
		m_tiltAngleTxt.getDocument().addDocumentListener(new ValidValueChangeListener(0.0, 45.0));
		m_tiltAngleTxt.setMaxLength(txtValMaxLength);
		m_tiltAngleTxt.addMinMaxFocusListener(0.0, 45.0, this);
		final JPanel tiltAnglePanel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tiltAnglePanel.add(m_tiltAngleTxt);
		tiltAnglePanel.add(new IncrementPanel(m_tiltAngleTxt, 1.0, true, true));
		tiltAnglePanel.add(new JLabel(" °"));
		m_tiltAngleTxt.addMouseListener(new MouseAdapter(){
			@Override
		    public void mouseEntered(MouseEvent me) {
				m_tiltAngleHoover = true;
		        paintAbutment();
		    }

			@Override
		    public void mouseExited(MouseEvent me) {
				m_tiltAngleHoover = false;
		        paintAbutment();
		    }
		});

		m_tiltAngleTxt.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent event) {
				m_tiltAngleFocus = true;
		        paintAbutment();
			}

			@Override
			public void focusLost(FocusEvent event) {
				m_tiltAngleFocus = false;
		        paintAbutment();
			}
			
		});
		fieldRowPanel.add(tiltAnglePanel);
		m_tiltAngleLabel.setEnabled(true);
		m_tiltAngleTxt.setEnabled(true);
		fieldRowPanel.add(PanelFactory.createFillerY(fillerSize));
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		
		// color
		JLabel colorLabel = new JLabel(ResImg.L_COLOR +": ");
		// Read-only swatch whose background shows the current colour; clicking it opens the colour
		// chooser.
		m_ColorField = new RxTextField(txtFieldCols);
		m_ColorField.setEditable(false);
		m_ColorField.setBackground(m_abutmentColor);
		m_ColorField.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorField.addMouseListener(new MouseListener(){

				@Override
				public void mouseClicked(MouseEvent me) {
					// The chooser is created once and reused. It gets this dialog as its
					// IColorReceiver, so a chosen colour comes back through setColor.
					if(m_ColorDlg == null){
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, AbutmentDialog.this, null);
					}
					// Modal and always on top so the chooser stays above this modal dialog.
					m_ColorDlg.setModal(true);
					m_ColorDlg.setAlwaysOnTop(true);
					m_ColorDlg.setVisible(true);
				}

				@Override
				public void mouseEntered(MouseEvent event) {}

				@Override
				public void mouseExited(MouseEvent event) {}

				@Override
				public void mousePressed(MouseEvent event) {}

				@Override
				public void mouseReleased(MouseEvent event) {}
				
			}
		);
		labelRowPanel.add(colorLabel);
		labelRowPanel.add(PanelFactory.createFillerY(fillerSize));
		JPanel colorAndLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		colorAndLabelPanel.add(m_ColorField);
		colorAndLabelPanel.add(new JLabel(""));
		fieldRowPanel.add(colorAndLabelPanel);
		
		measureRowPanel.add(labelRowPanel);
		measureRowPanel.add(fieldRowPanel);
		propertyPanel.add(measureRowPanel);
		
		//Create the 2D preview panel (right)
		JPanel preview2DPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		preview2DPanel.setPreferredSize(m_preview2DPanelSize);
		preview2DPanel.setMinimumSize(m_preview2DPanelSize);
		preview2DPanel.setMaximumSize(m_preview2DPanelSize);
		preview2DPanel.setSize(m_preview2DPanelSize);
		// A single space gives the label a text line's height.
		m_abutmentHelpText = new JLabel(" ");
		preview2DPanel.add(m_abutmentHelpText);
		m_abutmentView = new AbutmentView();
		preview2DPanel.add(m_abutmentView);
		
		//3D preview panel if render is enabled
		if(m_RenderingEnabled){
		// Built only when rendering is enabled. Otherwise m_3dPreviewPanel stays null, and its
		// uses either check for null or check m_RenderingEnabled.
		m_3dPreviewPanel = new AbutmentModelRenderer();
		m_3dPreviewPanel.setBorder(new TitledBorder(ResImg.L_3D_PREVIEW));
		m_3dPreviewPanel.setPreferredSize(m_preview3DPanelSize);
		m_3dPreviewPanel.setMinimumSize(m_preview3DPanelSize);
		m_3dPreviewPanel.setMaximumSize(m_preview3DPanelSize);
		m_3dPreviewPanel.setSize(m_preview3DPanelSize);
		}
		propertyGroup.add(propertyPanel);
		propertyGroup.add(preview2DPanel);
		m_horizContentPanel.add(propertyGroup);
		if(m_RenderingEnabled){
		m_horizContentPanel.add(m_3dPreviewPanel);
		}
		m_basePanel.add(m_horizContentPanel);
		
		//Slider for 3d model Rotation
		m_RotDegreeLabel = new JLabel("0 °");
		m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Slider range is 0 to 360 degrees, starting at 0.
		m_RotationSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 0);
		m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SliderListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Converts whole degrees to radians, e.g. 90 becomes 90 * PI / 180 = 1.5708. It
				// also passes whether the drag is still in progress. setAbutmentData moving the
				// slider runs this listener too.
				int rotVal = m_RotationSlider.getValue();
				m_RotDegreeLabel.setText(String.valueOf(rotVal) + " °");
				
				double rot = rotVal * Math.PI/180.0d;
				m_ActionController.axisRotateImplant( rot, false, m_RotationSlider.getValueIsAdjusting() );
			}	
			
		};
		m_RotationSlider.addChangeListener(m_SliderListener);
		
		JPanel slider_row_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel l1 = new JLabel(ResBase.L_ROTATION_ANGLE + ":");	
		slider_row_panel.add(l1);
		l1.setAlignmentX(Component.LEFT_ALIGNMENT);
		slider_row_panel.add(PanelFactory.createFillerX(10));
		slider_row_panel.add(m_RotationSlider);
		m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		slider_row_panel.add(PanelFactory.createFillerX(10));
		slider_row_panel.add(m_RotDegreeLabel);
		m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		Component glue= Box.createHorizontalGlue();
		slider_row_panel.add(glue);
		//adding the seperator and RotationSlider to main Panel
		m_basePanel.add(PanelFactory.createSeparatorY());
		m_basePanel.add(slider_row_panel);
		slider_row_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		getContentPane().add(m_basePanel);
		
		// The content pane asks for 700 x 470 pixels, which pack() below honours.
		getContentPane().setPreferredSize(m_dialogDims);
	    
		// RxDialog supplies the button panel and the OK and Cancel buttons whose actions are
		// replaced below.
		JPanel okCancelPanel = addOkCancelPanel();
		
		//override OK action
		AbstractAction set_value_to_ok_button = new AbstractAction(RxText.L_OK)
		{
	       public void actionPerformed(ActionEvent e)
	       {
	    	   // Re-reads every field without starting a preview refresh, then adds the abutment
	    	   // only when all values passed the checks in updateAbutmentData.
	    	   m_ReturnValue = IDOK;
			   updateAbutmentData(false);
			   if(m_abutmentValidity == 1){
				   onAddAbutment();
			   } else { // show alert
				   JOptionPane.showMessageDialog(m_DialogOwner, "<html>All numeral values must be 1 or more</html>", ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
			   }
	       }
		};
		m_ButtonOK.setAction(set_value_to_ok_button);
		
		//override cancel action
		AbstractAction set_value_to_cancel_button = new AbstractAction(RxText.L_OK)
		{
	       public void actionPerformed(ActionEvent e)
	       {
	    	   m_ReturnValue = IDCANCEL;
			   close();
	       }
		};
		m_ButtonCancel.setAction(set_value_to_cancel_button);
		
		//Set buttons' texts
		m_ButtonOK.setText(ResImg.L_ATTACH);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		
		//add additional button for Update
		AbstractAction updateActionMethod = new AbstractAction()
		{
	       public void actionPerformed(ActionEvent e)
	       {
	    	   onUpdateExistingAbutment();
	       }

		};
		m_updateBtn = new JButton(updateActionMethod);
		m_updateBtn.setText(ResImg.L_UPDATE_EXISTING);
		m_updateBtn.setEnabled(false);
		// Inserts Update at position 3 in the button panel's component order.
		okCancelPanel.add(m_updateBtn, 3); //index.
		
		// pack() sizes the dialog from the preferred sizes set above; the constructor depends on
		// this before centring.
		pack();
		validate();
	} 

	
	/**
	 * Add given abutment to model.
	 */
	private void onAddAbutment() {
		// Builds the 3D data and checks that voxelisation succeeded before anything reaches the
		// controller. On failure the dialog stays open with a message; on success it closes.
		boolean notValidDisk = false;
		try{
			// The wait cursor is restored in finally, even if loading or adding throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_abutmentData.load3DData(null);
			notValidDisk = !m_abutmentData.isVoxelizationSuccessful();
			if(!notValidDisk){
				Abutment abutment = getAbutmentWithCurrentValues();
				m_ActionController.addAbutment(abutment, m_abutmentData);
			}
		}
		finally {
			setCursor(Cursor.getDefaultCursor());
		}
		//ok, close dialog
		if (!notValidDisk) {close(); } // OK
		else { // show alert
			JOptionPane.showMessageDialog(m_DialogOwner,
			"<html>Cannot generate abutment model with requested parameters. Please adjust parameters and try again.</html>", ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);			
		}
	}

	/**
	 * Follows the same validity and voxelisation checks as adding, then either replaces a library
	 * abutment or writes into the original data. The dialog stays open in both cases.
	 */
	private void onUpdateExistingAbutment() {
		updateAbutmentData(false);
		if (m_abutmentValidity == 1) {
			boolean notValidDisk = false;
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_abutmentData.load3DData(null);
				notValidDisk = !m_abutmentData.isVoxelizationSuccessful();
				if (!notValidDisk) {
					if(m_replaceLibAbutment){
						onUpdateOverLibAbutment();
					}
					else {
						onUpdateAbutment();
					}
				}
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
			if (notValidDisk) { // show alert
				JOptionPane.showMessageDialog(m_DialogOwner,
				"<html>Cannot generate abutment model with requested parameters. Please adjust parameters and try again.</html>", ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);			
			}
		} else { // show alert
			JOptionPane.showMessageDialog(m_DialogOwner, "<html>All numeral values must be 1 or more</html>", ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	//delete old abutment and add this one
	// no close
	private void onUpdateOverLibAbutment() {
		// Deletes the current implant's abutment before adding one built from the working values,
		// so the implant ends up with only the new abutment.
		m_ActionController.deleteAbutmentOfCurrentImplant();
		Abutment abutment = getAbutmentWithCurrentValues();
		m_ActionController.addAbutment(abutment, m_abutmentData);
	}

	
	/**
	 * Update the existing abutment.
	 */
	private void onUpdateAbutment() {
		// Copies the working data into the original data first, which needs a non-null original
		// from setAbutmentData. The controller is asked to match only when the values came from an
		// implant.
		updateAbutmentDataToPlan();
		if (updateExistingAbutment && m_abutmentData != null){
			Abutment abutment = getAbutmentWithCurrentValues();
			m_ActionController.matchCurrentAbutment(abutment);
		}
		// Marking the working abutment clean means close finds nothing dirty and does not prompt
		// for changes that were just saved.
		m_abutmentData.getAbutment().setClean();
	}
	/**
	 * Get abutment object with values from dialog field.
	 */
	private Abutment getAbutmentWithCurrentValues() {
		// Builds a new Abutment from the working one through its constructor instead of handing
		// the controller the working instance.
		Abutment abutment = new Abutment(m_abutmentData.getAbutment());
		m_abutmentData.printAbutmentValues("Copied vals:");	
		return abutment;
	}
	/**
	 * close and trash the data
	 */
	private void close()
	{
		// Decides whether to ask before discarding. With an original and a dirty abutment, it
		// prompts only if some value differs by exact comparison; for example, an occlusal
		// diameter of 2.0 against 2.05 prompts. Names that differ only in letter case do not
		// count. With no original, any dirty state prompts.
		boolean userPrompt = false;
	   	if( m_abutmentDataOrig != null && m_abutmentData != null && m_abutmentData.getAbutment().isDirty()){
	   		Abutment origAbut = m_abutmentDataOrig.getAbutment();
	   		Abutment currAbut = m_abutmentData.getAbutment();	   		
		   	if( origAbut.getOcclusalDiam() != currAbut.getOcclusalDiam() 
		   		|| origAbut.getAbutmentDiam() != currAbut.getAbutmentDiam()
		   		|| origAbut.getPlatformDiam() != currAbut.getPlatformDiam()
		   		|| origAbut.getExtensionLength() != currAbut.getExtensionLength()
		   		|| origAbut.getCollarLength() != currAbut.getCollarLength()
		   		|| origAbut.getExtensionAngle() != currAbut.getExtensionAngle()
		   		|| origAbut.getTiltAngle()!= currAbut.getTiltAngle()
		   		|| !origAbut.getName().equalsIgnoreCase(currAbut.getName()) 
		   		|| origAbut.getColor() != currAbut.getColor()
		   	) {
		   		userPrompt = true;
		   	}
	   	} else if(m_abutmentDataOrig == null && m_abutmentData != null && m_abutmentData.getAbutment().isDirty()){
	   		userPrompt = true;
	   	}
		
		// The prompt appears only while the dialog is visible; any answer except Yes keeps the
		// dialog open.
		if(isVisible() && userPrompt && JOptionPane.showConfirmDialog(this, (ResImg.M_CLOSE_AND_DISCARD+"?"),(ResImg.M_DISCARD_CHANGES+"?"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		if(m_abutmentData != null){
			// With the working data gone, later calls to updateAbutmentData return early.
			m_abutmentData = null;
		}
		if(m_AbutmentDlgButton != null){
			m_AbutmentDlgButton.setSelected(false);
		}	 
		if(m_3dPreviewPanel != null){
			// Releases the 3D preview before dispose.
			m_3dPreviewPanel.destroy();
		}
		dispose();
	}
	
	/**
	 * Start timer to start update previews.
	 */
	private void onStartDelayedPreviewUpdate() {
		// Debounces edits. Each call starts a thread that waits 300 ms and refreshes only if the
		// flag is still set. For edits at 0, 100 and 200 ms, the thread waking at 300 refreshes
		// and clears the flag; the threads waking at 400 and 500 do nothing unless another edit
		// set the flag again.
		new Thread(new Runnable(){
			public void run() {
				try {
					Thread.sleep(UPDATE_PREVIEWS_DELAY);
				} catch (InterruptedException e1) {
					e1.printStackTrace(System.out);
				}
				if (m_propertyValuesChanged) {
					updatePreviews();
					m_propertyValuesChanged = false;
				}
			}
		}).start();
	}
	
	/**
	 * Update for live preview.
	 */
	private void updatePreviews() {
		// Repaints the 2D view straight away; repaint may be called from any thread. It then
		// waits, polling every 300 ms, until no 3D rebuild is running, and queues the rebuild on
		// the event thread.
		new Thread( new Runnable () {
			public void run() {
				paintAbutment(); //2d 
				while(m_updating3dPreview){
					try {
						Thread.sleep(UPDATE_PREVIEWS_DELAY);
					} catch (InterruptedException e1) {
						e1.printStackTrace(System.out);
					}
				}				
				//update 3d model
				SwingUtilities.invokeLater(new java.lang.Runnable(){
					public void run() {
						// The busy flag is set on the event thread and cleared in finally, so a
						// failed rebuild does not block later updates.
						m_updating3dPreview = true;
						GeometryArray geomArray;
						try{
							if(m_abutmentData != null){
								geomArray =  m_abutmentData.updateAbutment3DModel();
								paint3dAbutment(geomArray); //3d
							}
						}
						catch (Exception e){
							e.printStackTrace(System.out);
						}
						finally{
							m_updating3dPreview = false;
							if(initializingViews){
								m_abutmentData.getAbutment().setClean();
							}
						}
	}});}}).start();}

	/**
	 * Starts a new abutment with default values and shows them in the fields. setText fires each
	 * field's document listener, which queues further calls to updateAbutmentData.
	 */
	public void resetAbutment(boolean replaceAbutmentOfLib) {
		m_abutmentData = new AbutmentData(m_2dPreviewScale);
		Abutment abut = m_abutmentData.getAbutment();
		m_AbutmentNameTxt.setText(abut.getName());
		m_diamOcclusalTxt.setText(Double.toString(abut.getOcclusalDiam()));
		m_diamAtConnectionTxt.setText(Double.toString(abut.getAbutmentDiam()));
		m_diamPlatformTxt.setText(Double.toString(abut.getPlatformDiam()));
		m_lengthExtTxt.setText(Double.toString(abut.getExtensionLength()));
		m_lengthCollarTxt.setText(Double.toString(abut.getCollarLength()));
		m_extInclinationTxt.setText(Double.toString(abut.getExtensionAngle()));
		m_tiltAngleTxt.setText(Double.toString(abut.getTiltAngle()));
		setColor(new Color(abut.getColor()));
		
		// Marks the defaults clean so that closing without edits does not prompt.
		m_abutmentData.getAbutment().setClean();
		m_replaceLibAbutment = replaceAbutmentOfLib;
		// Replacing a library abutment enables only Update; a fresh abutment enables only OK.
		if(m_ButtonOK != null){
			m_ButtonOK.setEnabled(!replaceAbutmentOfLib);
		}
		if(m_updateBtn != null){
			m_updateBtn.setEnabled(replaceAbutmentOfLib);
		}
	}
	
	/**
	 * Loads existing abutment data for editing. When an implant is current, the fields come from
	 * its abutment and the slider moves to its rotation. The given data is copied into the working
	 * object, both are marked clean, and only Update is enabled. The original is stored even when
	 * null, and close then treats the edit as new.
	 */
	public void setAbutmentData(AbutmentData abutmentDataOriginal)
	{
		if(m_abutmentData == null){
			m_abutmentData = new AbutmentData(m_2dPreviewScale);	
		}
		if(abutmentDataOriginal != null){
			if(m_CurrentImplant != null){
				//get and update data of the lib abutment
				Abutment abut = m_CurrentImplant.getAbutment();
				m_AbutmentNameTxt.setText(abut.getName());
				m_diamOcclusalTxt.setText(Double.toString(abut.getOcclusalDiam()));
				m_diamAtConnectionTxt.setText(Double.toString(abut.getAbutmentDiam()));
				m_diamPlatformTxt.setText(Double.toString(abut.getPlatformDiam()));
				m_lengthExtTxt.setText(Double.toString(abut.getExtensionLength()));
				m_lengthCollarTxt.setText(Double.toString(abut.getCollarLength()));
				m_extInclinationTxt.setText(Double.toString(abut.getExtensionAngle()));
				m_tiltAngleTxt.setText(Double.toString(abut.getTiltAngle()));
				setColor(new Color(abut.getColor()));
				updateExistingAbutment = true;
				System.out.println("existing m_abutmentData has been set...");
				// The int cast truncates: 0.5 rad gives 28.65 degrees, so the slider moves to 28.
				int rotDegInt = (int) (abut.getRotation()*180.0/Math.PI);
				m_RotationSlider.setValue(rotDegInt); 
			}
			m_abutmentData.copyValuesAndData(abutmentDataOriginal);
			m_abutmentData.getAbutment().setClean();
			abutmentDataOriginal.getAbutment().setClean();
			m_replaceLibAbutment = false;
			if(m_ButtonOK != null){
				m_ButtonOK.setEnabled(false);
			}
			if(m_updateBtn != null){
				m_updateBtn.setEnabled(true);
			}
		}
		m_abutmentDataOrig = abutmentDataOriginal;
	}
	
	private void paintAbutment(){
		m_abutmentView.repaint(); // might lead to unneeded multiple update call
	}
	
	/**
	 * Pulls every field into the working abutment and writes a value only when it differs from the
	 * stored one, setting the change flag each time. It then sets the validity code. paintOLD
	 * decides whether a delayed preview refresh starts. synchronized makes callers run one at a
	 * time.
	 */
	synchronized void updateAbutmentData(boolean paintOLD)//to this data object from UI properties
	{
		if (m_abutmentData == null) {	
			System.out.println("No existing abutment data, nothing to refresh.");
			return;
		}
		
		Abutment abutm = m_abutmentData.getAbutment();
		
		String name = "Custom Abut";
		double testDouble = 1.0;
		
		if (!abutm.getName().equalsIgnoreCase(m_AbutmentNameTxt.getText())){
				name = m_AbutmentNameTxt.getText();
				abutm.setName(name);
		}
		
		testDouble = abutm.getOcclusalDiam();		
		// Text that cannot be parsed keeps the current value; "3,5" is read as 3.5.
		double diamOcc = Double.valueOf(getDoubleVal(m_diamOcclusalTxt.getText(), testDouble)).doubleValue();
		if(abutm.getOcclusalDiam() != diamOcc){
			abutm.setOcclusalDiam(diamOcc);
			m_propertyValuesChanged = true; 
		}

		testDouble = abutm.getAbutmentDiam();
		double diamConn = Double.valueOf(getDoubleVal(m_diamAtConnectionTxt.getText(), testDouble)).doubleValue();
		if(abutm.getAbutmentDiam() != diamConn){
			abutm.setAbutmentDiam(diamConn);
			m_propertyValuesChanged = true; 
		}
	
		testDouble = abutm.getPlatformDiam();
		double diamPlatf = Double.valueOf(getDoubleVal(m_diamPlatformTxt.getText(), testDouble)).doubleValue();
		if(abutm.getPlatformDiam() != diamPlatf){
			abutm.setPlatformDiam(diamPlatf);
			m_propertyValuesChanged = true; 
		}

		testDouble = abutm.getExtensionLength();
		double heightCopy = Double.valueOf(getDoubleVal(m_lengthExtTxt.getText(), testDouble)).doubleValue();
		if(abutm.getExtensionLength() != heightCopy){
			abutm.setExtensionLength(heightCopy);
			m_propertyValuesChanged = true; 
		}
	
		testDouble = abutm.getCollarLength();
		double heightConn = Double.valueOf(getDoubleVal(m_lengthCollarTxt.getText(), testDouble)).doubleValue();
		if(abutm.getCollarLength() != heightConn){
			abutm.setCollarLength(heightConn);
			m_propertyValuesChanged = true; 
		}

		testDouble = abutm.getExtensionAngle();
		double incl = Double.valueOf(getDoubleVal(m_extInclinationTxt.getText(), testDouble)).doubleValue();
		if(abutm.getExtensionAngle() != incl){
			abutm.setExtensionAngle(incl);
			m_propertyValuesChanged = true;
		}
		
		testDouble = abutm.getTiltAngle();
		double tiltAngle = Double.valueOf(getDoubleVal(m_tiltAngleTxt.getText(), testDouble)).doubleValue();
		if(abutm.getTiltAngle() != tiltAngle){
			abutm.setTiltAngle(tiltAngle);
			m_propertyValuesChanged = true; 
		}
		
		// Colour is compared as a packed ARGB int.
		int color = m_abutmentColor.getRGB();
		if(abutm.getColor() != color){
			abutm.setColor(color);
			m_propertyValuesChanged = true;
		}
		
		// Both checks always run, so a short length (code 4) overrides a small diameter (code 2).
		// For example, an occlusal diameter of 0.05 gives 2, and a collar height of 0.5 gives 4
		// whatever the diameters are.
		m_abutmentValidity = 1;
		if(abutm.getOcclusalDiam() < 0.1 || abutm.getAbutmentDiam() < 1.0 || abutm.getPlatformDiam() < 1.0){
			m_abutmentValidity = 2;
		}
		if(abutm.getExtensionLength() < 1.0 || abutm.getCollarLength() < 1.0){
			m_abutmentValidity = 4;
		}
		
		// Field listeners and setColor pass true; OK and Update pass false, so a final read does
		// not start a preview refresh.
		if(m_propertyValuesChanged && paintOLD){ //if changed but painting happens from elsewhere start delayed update
			onStartDelayedPreviewUpdate();
		}
	}
	

	/**
	 * Parses the field, falling back to dVal, and flags a change when the result differs from
	 * dVal. It returns the value without writing it to the abutment.
	 */
	double checkDoubleValue(Abutment abutm, double dVal, RxTextField txt) {
		double val = Double.valueOf(getDoubleVal(txt.getText(), dVal)).doubleValue(); 
		if(dVal != val){
			m_propertyValuesChanged = true; 
		}
		return val;
	}
	
	
	/*
	 * update from temporary m_abutmentdata object to plan's data object
	 */
	private void updateAbutmentDataToPlan()
	{
		// Overwrites the plan's original data with the working data; m_abutmentDataOrig must be
		// non-null here.
		m_abutmentDataOrig.copyValuesAndData(m_abutmentData);
	}
	
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	
	@Override
	protected void onOK()
	{
	}
	
	
	// Calculates compliment of a color by inverting values of R, G, B.
	// Alpha value (transparency) remains same.
	public static Color getComplimentColor(Color color) { 
		int alpha = color.getAlpha();
		int red = color.getRed(); 
		int blue = color.getBlue(); 
		int green = color.getGreen(); 

		red = (~red) & 0xff; 
		blue = (~blue) & 0xff; 
		green = (~green) & 0xff; 
		return new Color(red, green, blue, alpha); 
	}
	
	
	/**
	 * Wraps the geometry in a Shape3D whose material uses the abutment colour for ambient and
	 * diffuse, black emission, white specular and shininess 70. The shape and the abutment length
	 * go to the 3D panel.
	 */
	private void paint3dAbutment(GeometryArray ga)
	{
		if(m_RenderingEnabled){
			Appearance app = new Appearance();
			Color3f m_abutm_color = new Color3f(m_abutmentColor);
			Color3f cBlack = new Color3f(0f, 0f, 0f);
			Color3f cWhite = new Color3f(1f, 1f, 1f);
			
			// The texture has no image; it uses MODULATE mode and clamps to a fully transparent
			// green boundary colour.
			Texture tex = new Texture2D();
			
			TextureAttributes texatt = new TextureAttributes();
			texatt.setTextureMode(TextureAttributes.MODULATE);
			tex.setBoundaryModeS(Texture.CLAMP);
			tex.setBoundaryModeT(Texture.CLAMP);
			Color4f cAlpha0Green = new Color4f(0f, 1f, 0f, 0f);
			tex.setBoundaryColor(cAlpha0Green);
	
			Material mat = new Material(m_abutm_color, cBlack, m_abutm_color, cWhite, 70f);
			app.setTextureAttributes(texatt);
			app.setMaterial(mat);
			app.setTexture(tex);
			
			Shape3D shape = new Shape3D(ga, app);

			double abutmLength = m_abutmentData.getAbutment().getAbutmentLength();
			if(m_3dPreviewPanel != null){
				m_3dPreviewPanel.updateAbutment(shape, abutmLength);
			}
		} else {
			System.out.println("AbutmentDialog: rendering disabled, no 3d preview..");
		}
	}

	/**
	 * Replaces commas only when there is no dot, so "1,5" parses as 1.5, while "1.234,5" keeps
	 * both marks, fails to parse and returns the default. Any parse exception, including one from
	 * null input, falls back to the default.
	 */
	private Double getDoubleVal(String strValue, Double defaultValue){
		
		try{
			//replace comma with floating point if no floating point found from value.
			if(strValue.contains(",") && !strValue.contains(".")){
				strValue = strValue.replace(',', '.');
			}
			return Double.parseDouble(strValue);
		}
		catch(Exception e){
			System.out.println("Unable to convert given value to double: "+e.getMessage());
		}
		//otherwise return default
		return defaultValue;
	}
	
	@Override
	public void setColor(Color color) {
		// The swatch changes at once, while the data update is deferred to the event thread.
		m_abutmentColor = color;
		m_ColorField.setBackground(color);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Setting the flag first guarantees the delayed preview refresh even when the
				// colour equals the stored one.
				m_propertyValuesChanged = true;
				updateAbutmentData(true);
			}
		});
	}
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// Only event IDs 1, 2 and 4 update the current implant; the event source must be an
		// IImplantStateNotifier or the cast throws.
		int id = event.getID();
		if(id == 2 || id == 4 || id == 1){
			setCurrentImplant(((IImplantStateNotifier) event.getSource()).getCurrentImplant());
		}
	}
	
	public void setCurrentImplant(CImplant implant) {
		m_CurrentImplant = implant;
	}
	
	/**
	 * True only for a current implant that is neither a surface scan nor a crown.
	 */
	public boolean isImplantSelected() {
		return m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan() && !m_CurrentImplant.isCrown();
	}
	
	@SuppressWarnings("serial")
	class AbutmentView extends JPanel{
		BufferedImage bi;
		int w, h, cw, ch;
		int numlocs = 1;
		int numcells = numlocs * numlocs;
		int[] cells;
		
		/**
		 * A new AffineTransform is the identity, so paths are drawn in the coordinates
		 * AbutmentData produces.
		 */
		protected AffineTransform m_TranslateTrans = new AffineTransform();
		protected PointProjection m_CtrlPnt1;
		protected PointProjection m_CtrlPnt2;
		Vector<PointProjection> m_CtrlPnts;
		boolean m_CtrlPntsSet = false;
		boolean m_Visible = false;
	    boolean m_Activated = true;
		
		public AbutmentView(){
			//draw control points
			Vector<PointProjection> cps = new Vector<PointProjection>();
			// Two circular control points with fixed coordinates are registered when the view is
			// built.
			PointProjection cp1 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			cp1.set(15.0, 25.0, 35.0);
			PointProjection cp2 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
			cp2.set(28.0, 38.0, 48.0);
			cp1.setVisible(true);
			cps.add(cp1);
			cp2.setVisible(true);
			cps.add(cp2);
			setCtrlPoints(cps);
			
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e)
				{
				}
				
				public void mouseReleased(MouseEvent e)
				{
					
				}
				
				public void mouseEntered(MouseEvent e)
				{
				}
				
				public void mouseExited(MouseEvent e)
				{
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				
				@Override
				public void mouseMoved(MouseEvent e)
				{
				}
		
				@Override
				public void mouseDragged(MouseEvent e)
				{
				}
			});
		}
	
		/**
		 * A null vector clears all control-point fields. Otherwise the vector needs at least two
		 * entries, since the first two are read directly.
		 */
		public void setCtrlPoints(Vector<PointProjection> ctrlPnts) 
		{
			if (ctrlPnts == null) 
			{
				m_CtrlPnts = null;
				m_CtrlPnt1 = null;
				m_CtrlPnt2 = null;
				m_CtrlPntsSet = false;
			}
			else 
			{
				m_CtrlPnts = ctrlPnts;
				m_CtrlPnt1 = ctrlPnts.get(0);
				m_CtrlPnt2 = ctrlPnts.get(1);
				m_CtrlPntsSet = true;
			}
		}
		
		@Override
	    public void paint(Graphics g) {
			// Draws on a copy of the Graphics, so stroke, composite and colour changes do not leak
			// into other painting.
			Graphics2D g2 = (Graphics2D) g.create();

			super.paint(g2);
			if(m_abutmentData != null){
				// The outline polygons are rebuilt on every paint from the current values and the
				// fixed preview size.
				m_abutmentData.updatePolygonShapesForAbutment(m_previewHeight, m_previewWidth);
			}
			drawAbutment(g2, false, true, true);//drawing allowed to mouse hovering or dragging
			
			// Only the copy is disposed; the Graphics passed to paint belongs to Swing.
			g2.dispose();
	    }
		
		/**
		 * Fills the collar, tilt and occlusal parts at 0.4 opacity, or 0.7 when a related field is
		 * active, and outlines the collar and occlusal parts at 0.6. It then adds dashed height
		 * lines, pivot circles and solid reference lines for the active fields. Any exception is
		 * printed and ends the drawing.
		 */
		public void drawAbutment(Graphics2D g2, boolean forDownload, boolean selectedClone, boolean drawCoordinateMarks)
		{
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if(!selectedClone) {
					g2.setColor(Color.WHITE);
				}
				else {
					g2.setColor(Color.GREEN);
				}
				// Each flag is 0 or 1 and combines the field's focus and hover state.
				int occlusalDiamActive  = 0, collarDiamActive = 0, platformActive = 0, extensionLengthActive = 0,
						collarLengthActive = 0, extensionAngleActive = 0, tiltAngleActive = 0;
				
				if(m_occlusalDiamFocus || m_occlusalDiamHoover){
					occlusalDiamActive = 1;
				}
				if(m_collarDiamFocus || m_collarDiamHoover){
					collarDiamActive = 1;
				}
				if(m_platformDiamFocus || m_platformDiamHoover){
					platformActive = 1;
				}
				if(m_extensionLengthFocus || m_extensionLengthHoover){
					extensionLengthActive = 1;
				}
				if(m_collarLengthFocus || m_collarLengthHoover){
					collarLengthActive = 1;
				}
				if(m_extensionAngleFocus || m_extensionAngleHoover){
					extensionAngleActive = 1;
				}
				if(m_tiltAngleFocus || m_tiltAngleHoover){
					tiltAngleActive = 1;
				}
				
				g2.setColor(m_abutmentColor);
				AlphaComposite alphaCompNormal = AlphaComposite.getInstance(
				        AlphaComposite.SRC_OVER, 0.6f);
				g2.setComposite(alphaCompNormal);	
				float defOpac = 0.4f;
				int defCompRule = AlphaComposite.SRC_OVER;
				GeneralPath collarShape = m_abutmentData.getCollarGP();
				g2.setStroke(new BasicStroke(1.5f));
				
				if(collarShape != null){
					Shape gpaths = m_TranslateTrans.createTransformedShape(collarShape);
					if(collarLengthActive != 0 || platformActive != 0){
						defOpac = 0.7f;
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));
					} else {
						defOpac = 0.4f;						
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));
					}
					g2.fill(gpaths);
					g2.setComposite(alphaCompNormal);	
			        g2.draw(gpaths);
				}
				GeneralPath tiltShape = m_abutmentData.getTiltGP();
				if(tiltShape != null) {
					g2.setColor(m_abutmentColor);
					Shape gpaths = m_TranslateTrans.createTransformedShape(tiltShape);
					if(tiltAngleActive != 0 || collarDiamActive != 0){
						defOpac = 0.7f;
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));
					} else {
						defOpac = 0.4f;						
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));
					}
					g2.fill(gpaths);
					g2.setComposite(alphaCompNormal);	
				}
				GeneralPath tiltLineV = m_abutmentData.getTiltLeftVerticalLine();
				Shape gpaths;
				if(tiltLineV != null) {
					gpaths = m_TranslateTrans.createTransformedShape(tiltLineV);
					g2.setComposite(alphaCompNormal);
			        g2.draw(gpaths);
				}
				GeneralPath occlusalShape = m_abutmentData.getOcclusalGP();
				if(occlusalShape != null){
					Shape gpath = m_TranslateTrans.createTransformedShape(occlusalShape);
					if(extensionLengthActive != 0 || occlusalDiamActive != 0 || extensionAngleActive != 0){
						defOpac = 0.7f;
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));	
					} else {
						defOpac = 0.4f;						
						g2.setComposite(AlphaComposite.getInstance(defCompRule, defOpac));
					}
					g2.fill(gpath);
					g2.setComposite(alphaCompNormal);
			        g2.draw(gpath);
				}
				g2.setColor(Color.black);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
				// A single-entry dash array gives dashes and gaps of equal length, 9 pixels each.
				g2.setStroke(new BasicStroke(1.5F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 9.0f }, 0.0f));
				GeneralPath gpath;
				if(extensionLengthActive != 0 || extensionAngleActive != 0)
				{		
					gpath = m_abutmentData.getOcclusalHeightLine();
					if(gpath != null){			
						gpaths = m_TranslateTrans.createTransformedShape(gpath);
				        g2.draw(gpaths);
				    }
				}
				if( collarLengthActive != 0 )
				{	
					gpath = m_abutmentData.getCollarHeightLine();
					if(gpath != null){			
						gpaths = m_TranslateTrans.createTransformedShape(gpath);
				        g2.draw(gpaths);
				    }
				}
				
				g2.setStroke(new BasicStroke(1.5f));
				if( extensionAngleActive != 0 ) {
					Point2d p2d;
					p2d =  m_abutmentData.getExtAngleInitPoint();
					// Draws a circle of diameter 16 centred on the point, so the corner is offset
					// by 8 in both directions.
					g2.drawOval((int)p2d.getX()-8, (int)p2d.getY()-8, 16, 16);				
				}
				if( tiltAngleActive != 0 ) {
					Point2d p2d;
					p2d =  m_abutmentData.getTiltAngleInitPoint();
					g2.drawOval((int)p2d.getX()-8, (int)p2d.getY()-8, 16, 16);				
				}
				g2.setStroke(new BasicStroke(1.5f));
				if(extensionAngleActive != 0 || tiltAngleActive!= 0){
					gpath = m_abutmentData.getTiltTopLine();
					if(gpath != null){
						Shape gpaths2 = m_TranslateTrans.createTransformedShape(gpath);
						g2.draw(gpaths2);
					}
				}
				
				if(tiltAngleActive != 0 || collarDiamActive != 0){
					gpath = m_abutmentData.getTiltBottomLine();
					if(gpath != null){			
						gpaths = m_TranslateTrans.createTransformedShape(gpath);
				        g2.draw(gpaths);
				    }
				}
				
				if(occlusalDiamActive != 0)
				{
					gpath = m_abutmentData.getOcclusalTopLine();
					if(gpath != null){			
						gpaths = m_TranslateTrans.createTransformedShape(gpath);
				        g2.draw(gpaths);
				    }
				}
				if( platformActive != 0)
				{
					gpath = m_abutmentData.getCollarBottomLine();
					if(gpath != null){			
						gpaths = m_TranslateTrans.createTransformedShape(gpath);
				        g2.draw(gpaths);
				    }
				}
			} catch (Exception ex) { ex.printStackTrace(System.out);}
	    }
		
	}
		
	/**
	 * Clamps a numeric field to its range and pushes every edit into the working data.
	 */
	class ValidValueChangeListener implements DocumentListener {
		double minValue = 0.0;
		double maxValue = 100.0;
		public ValidValueChangeListener(double minValue, double maxValue){
			this.minValue = minValue;
			this.maxValue = maxValue;
		}
		
		public void changedUpdate(DocumentEvent e) {
			valueChanged(e);
		}
		public void removeUpdate(DocumentEvent e) {
			valueChanged(e);
		}
		public void insertUpdate(DocumentEvent e) {
			valueChanged(e);
		}
		/**
		 * Work is deferred with invokeLater because a Swing document cannot be changed from inside
		 * its own listener notification.
		 */
		public void valueChanged(final DocumentEvent e) {
			SwingUtilities.invokeLater(new java.lang.Runnable() {
				public void run() {
					Document doc = e.getDocument();
					double dbl = minValue;
					String txt = "";
					boolean isValidValue = true;
					try {
						txt = doc.getText(0, doc.getLength());
						dbl = Double.parseDouble(txt);
						// Out-of-range values are clamped and the text rewritten; with range 1.0
						// to 10.0, "12" becomes "10.0" and "0.5" becomes "1.0". Text that cannot
						// be parsed, such as "" or "3,5", is left unchanged.
						if(dbl < minValue){
							dbl = minValue;
							isValidValue = false;
						}
						if(dbl > maxValue) {
							dbl = maxValue;
							isValidValue = false;
						}
					}
					catch(Exception ex){
						System.out.println("Unreadable value: '"+txt + "', " + ex.getMessage());
					}
					finally{
						try {
							if(!isValidValue){
								// The rewrite fires remove and insert events that queue further
								// runs; those find the value in range and leave the text alone.
								doc.remove(0, doc.getLength());
								doc.insertString(0, Double.toString(dbl), null); //data model fix
							}
						} catch (BadLocationException ble) {						
							ble.printStackTrace(System.out);
						}
					}
					// Runs for every edit, with paintOLD true so the preview refresh is debounced.
					updateAbutmentData(true);
				}
			});
		}
	}
	
}
