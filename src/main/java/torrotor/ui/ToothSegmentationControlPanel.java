/*
 * Shows a tooth map on which the user picks a tooth, and drives a level-set tooth segmentation
 * through an ActionController. A static table of icon positions is turned into one Tooth per entry
 * in the shared toothMap; a click selects a tooth, enables Finish and sets the label that Finish
 * passes to finalizeToothSegmentation. Each tooth's drawn state (available, selected or done) is
 * recomputed from the selected tooth and from the list of segmented tooth names, which arrives
 * through controller model-change events or setSegmentedToothModels. The viscosity slider sends
 * its value to the controller as a fraction. setInitialState starts a session and onClose ends it,
 * and sessionIsOn reports which is current.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.PlanController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Tooth;
import sellemex.types.ToothMask;

public class ToothSegmentationControlPanel extends RxDialog implements IToothSelector, ModelChangeListener {

	// --------------------------------------------------------------------------------

	protected ActionController m_Controller;
	/**
	 * Holds the info row, the tooth map and the viscosity row, stacked vertically inside
	 * m_BasePanel above the button row.
	 */
	JPanel m_ImagePanel;
	JPanel m_BasePanel;
	private String m_TargetModule = null;
	JButton m_FinishButton;
	JButton m_ClearButton; // deletes the segmentation mask and starts from the
							// beginning

	// CLOSE BUTTON FROM RXDIALOG

	int m_ArrayPositionOfSlice = -1;
	int[] m_Slices = null;

	private Color m_BackgroudColor = Color.RED;
	private JToggleButton m_SourceButton;
	int m_CurrentPanel = 0;

	// Viscosity slider and its value label
	JLabel m_ViscosityLabel;
	JSlider m_ViscositySlider;
	ChangeListener m_SliderListener;

	BusyIndicator m_BusyAnim;

	JFrame m_Frame;
	private VoxelCubeUI m_VoxelCubeUI;
	boolean m_SegmentationReady = false;

	/**
	 * Tooth objects keyed by the same numbers as toothLocationMap; ToothMapView.createToothMap
	 * fills it, and every loop over toothLocationMap's keys looks teeth up here.
	 */
	HashMap<Integer, Tooth> toothMap;
	ToothMapView m_toothMapView;

	/**
	 * When true, clicks no longer select a tooth through checkToothSelection; nothing in this
	 * class sets it.
	 */
	boolean m_editExistingMode;
	/**
	 * Together with m_SelectMode, decides whether a press records a grab offset; only this flag
	 * lets a drag move a tooth icon.
	 */
	boolean m_dragTeethMode = false;
	boolean m_SelectMode = true;
	/**
	 * Label that Finish hands to finalizeToothSegmentation, set in setSelectedTooth only when the
	 * tooth number is positive.
	 */
	private String m_ToothName;
	/**
	 * Tooth currently drawn as selected; cleared by Finish, and set back to available by onClose.
	 */
	private Tooth m_SelectedTooth;

	/**
	 * Tooth labels already segmented; updateToothStates converts each one to a toothMap key and
	 * marks that tooth done.
	 */
	private Vector<String> m_DoneToothNumbers;

	DecimalFormat m_ValueFormat;

	/**
	 * True between setInitialState and onClose, as reported by sessionIsOn.
	 */
	boolean m_SessionIsOn = false;

    /** Tooth states */
    public static final int STATE_AVAILABLE = 1;
    /**
     * State codes stored through Tooth.setState and compared in ToothMapView.paint to choose which
     * icon to draw over each tooth.
     */
    public static final int STATE_SELECTED  = 2;
    public static final int STATE_DONE      = 3;

    /**
     * Read from RxSettings while the GUI is built: 0 loads the FDI map image and any other value
     * loads the ADA one.
     */
    private int m_ToothSystem;
    
	// --------------------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public ToothSegmentationControlPanel(VoxelCubeUI parent,
			ActionController controller, JToggleButton sourceButton) {
		super(parent.getMainFrame(),
				ResImg3D.L_TOOTH_SEGMENTATION, false, true, false);
		this.m_Frame = parent.getMainFrame();
		this.m_VoxelCubeUI = parent;
		this.m_Controller = controller;
		// Registering here is what lets modelChangePerformed receive the controller's events and
		// refresh the tooth states.
		this.m_Controller.addModelChangeListener(this);
		this.m_SourceButton = sourceButton;

		createGUI(); // creates GUI
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public ToothSegmentationControlPanel(JFrame parent,
			ActionController controller, JToggleButton m_Tracking) {
		super(parent, ResImg3D.L_TOOTH_SEGMENTATION, false, true, false);

		this.m_Frame = parent;
		this.m_Controller = controller;
		this.m_SourceButton = m_Tracking;

		createGUI(); // creates GUI
	}

	/**
	 * Creates all GUI components.
	 */
	private void createGUI() {
		// Must exist before the ToothMapView is built below, because its constructor fills this
		// map through createToothMap.
		toothMap = new HashMap<Integer, Tooth>();

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setOpaque(false);
		Font font = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);

		/* ---------------------------------------------------------- */
		/*
		 * Create the tooth map
		 */
		m_ImagePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImagePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ImagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		{
			JPanel topPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			topPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			topPanel.add(Box.createHorizontalStrut(10));
			LayoutTools.setComponentSize(topPanel, 277, 50);

			JLabel jawTrackingInfoLabel = new JLabel(
					ResImg3D.L_TOOTH_SEGMENTATION_INFO);
			jawTrackingInfoLabel.setFont(font);
			jawTrackingInfoLabel
					.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			jawTrackingInfoLabel.setForeground(Color.WHITE);
			jawTrackingInfoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

			topPanel.add(jawTrackingInfoLabel);

			JLabel sliderLabel = new JLabel(ResImg3D.L_VISCOSITY);
			sliderLabel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ValueFormat = new DecimalFormat("0 %");
			// A percent pattern normally multiplies by 100; a multiplier of 1 makes the slider
			// value 50 show as "50 %" rather than "5000 %".
			m_ValueFormat.setMultiplier(1);
			m_ViscosityLabel = new JLabel(m_ValueFormat.format(50L));
			m_ViscosityLabel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			// --- Created a JSlider with horizontal align------------
			// Create slider
			m_ViscositySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
			m_ViscositySlider
					.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ViscositySlider.setToolTipText(ResImg3D.L_VISCOSITY);
			m_SliderListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					m_ViscosityLabel
							.setText(m_ValueFormat
									.format(m_ViscositySlider.getValue()));

					// The label follows every move, but the controller is called only once the
					// drag ends, so a single segmentation update runs per adjustment. Example:
					// releasing at 75 sends 0.75.
					if (!m_ViscositySlider.getValueIsAdjusting()) {
						double v = m_ViscositySlider.getValue() * 0.01;
						m_Controller.setToothSegmentationViscosity(v);
					} // ENDIF: adjusting
				}};
			m_ViscositySlider.addChangeListener(m_SliderListener);

			JPanel thresholdLabelPanel = PanelFactory
					.createEmptyPanel(BoxLayout.X_AXIS);
			thresholdLabelPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			thresholdLabelPanel.add(Box.createHorizontalStrut(10));
			thresholdLabelPanel.add(sliderLabel);
			thresholdLabelPanel.add(Box.createHorizontalStrut(6));
			thresholdLabelPanel.add(m_ViscositySlider);
			thresholdLabelPanel.add(Box.createHorizontalStrut(6));
			thresholdLabelPanel.add(m_ViscosityLabel);
			thresholdLabelPanel.add(Box.createHorizontalStrut(10));

			ResImg3D.loadImage("i_jaw_track_threshold.png");

			JPanel frontBackPanel = PanelFactory
					.createEmptyPanel(BoxLayout.Y_AXIS);
			frontBackPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			frontBackPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.CENTER;
			c.weightx = 0.0;
			c.ipady = 0;
			c.gridwidth = GridBagConstraints.REMAINDER; // end row
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 0); // Top Left Bottom Right

			Dimension bgndSize;
			BufferedImage m_bgndImg = null;

			// Fallback size used when the map image cannot be read; otherwise it is replaced by
			// the image's own width and height.
			bgndSize = new Dimension(276, 210);

			try {
                m_ToothSystem = RxSettings.getGN(100, 0);
                if (m_ToothSystem == 0) {
                    m_bgndImg = ImageIO.read(ResImg.class.getResource("i_FDI_toothmap.png"));
                } else {
                    m_bgndImg = ImageIO.read(ResImg.class.getResource("i_ADA_toothmap.png"));
                }
                bgndSize = new Dimension(m_bgndImg.getWidth(), m_bgndImg.getHeight());
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}

			// If the read failed, the view gets a null image and keeps the 276 by 210 fallback
			// size.
			m_toothMapView = new ToothMapView(this, m_bgndImg);

			m_toothMapView.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_toothMapView.setMinimumSize(bgndSize);
			m_toothMapView.setMaximumSize(bgndSize);
			m_toothMapView.setSize(bgndSize);
			m_toothMapView.setPreferredSize(bgndSize);
			c.gridy = 2;
			c.gridheight = 10;

			frontBackPanel.add(m_toothMapView, c);

			m_ImagePanel.add(topPanel);

			m_ImagePanel.add(Box.createVerticalStrut(4));
			m_ImagePanel.add(frontBackPanel);

			m_ImagePanel.add(Box.createVerticalStrut(10));
			m_ImagePanel.add(thresholdLabelPanel);
		}

		/* ---------------------------------------------------------- */
		/*
		 * Button panel (Finish/Clear/Close)
		 */
		m_BasePanel.add(m_ImagePanel);
		m_FinishButton = new JButton(ResImg.L_FINISH);
		// Stays disabled until setSelectedTooth receives a tooth with a positive number.
		m_FinishButton.setEnabled(false);
		m_FinishButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_FinishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selection is dropped before finalizing. Both outcomes disable Finish, but
				// only a failed finalize recomputes the tooth states here.
				m_SelectedTooth = null;
				if (m_Controller.finalizeToothSegmentation(m_ToothName)) {
					m_FinishButton.setEnabled(false);
				}
				else {
					m_FinishButton.setEnabled(false);					
					updateToothStates();
				}
			}
		});

		m_ClearButton = new JButton(ResImg.L_CLEAR);
		m_ClearButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ClearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the level-set result and then fires the same event (ID 21) with the
				// module key that onClose fires, on the level-set controller.
				m_Controller.clearLevelSetSegmentation();
				m_Controller.getLevelSetSegmentationController()
						.fireModelChangeEvent(
								21,
								getModuleKey());
			}
		});

		// ------------------
		// Close button
		m_CloseButton = new JButton(ResImg.L_CLOSE);
		m_CloseButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onClose(); // closes the dialog
			}
		});

		JPanel transparentButtonPanel = PanelFactory
				.createEmptyPanel(BoxLayout.X_AXIS);
		transparentButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		transparentButtonPanel
				.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		transparentButtonPanel.add(Box.createHorizontalGlue());

		transparentButtonPanel.add(m_FinishButton);
		transparentButtonPanel.add(Box.createHorizontalStrut(4));
		transparentButtonPanel.add(m_ClearButton);
		transparentButtonPanel.add(Box.createHorizontalStrut(4));
		transparentButtonPanel.add(m_CloseButton);
		transparentButtonPanel.add(Box.createHorizontalGlue());

		m_BasePanel.add(transparentButtonPanel);
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(m_BasePanel);

		LayoutTools
				.setComponentSize(transparentButtonPanel, 277, 50);
		LayoutTools.setComponentSize(m_BasePanel, 277, 374);

		// Only prints the button row's new size to standard output each time it is resized.
		transparentButtonPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				System.out.println("Size "
						+ transparentButtonPanel.getSize().toString());
			} // componentResized
		});

		m_BusyAnim = new BusyIndicator();
		m_BusyAnim.setOpaque(false);
		// ----------------------------------------

		int w = m_Frame.getWidth(), h = m_Frame.getHeight(); 
		// Places the busy indicator over the middle third of the frame in both directions; for a
		// 900 by 600 frame the bounds are x 300, y 200, width 300, height 200.
		m_BusyAnim.setBounds(w/3,h/3,w/3,h/3);

	} // createGUI

	/**
	 * Handles the close button.
	 */
	public void onClose() {
		// FIRST: Stop the segmenation process because we are still in segmentation mode
		m_Controller.getLevelSetSegmentationController().fireModelChangeEvent(
				21,
				getModuleKey());
		// SECOND: delete the created features
		m_Controller.deleteLevelSetSegmentation();
		// LAST: set the edit mode 
		m_Controller.setDefaultEditState("E");
		
		// After the controller teardown, un-toggles the button that opened this panel and asks the
		// owning VoxelCubeUI to close it.
		m_SourceButton.setSelected(false);
		m_VoxelCubeUI.closeToothSegmentationPanel();

		if (m_SelectedTooth != null) {
			m_SelectedTooth.setState(STATE_AVAILABLE);
		}
		
		m_FinishButton.setEnabled(false);
		
		m_SessionIsOn  = false;
	} // onClose

	/**
	 * Returns the panel shown by the dialog.
	 */
	public JPanel getBasePanel() {
		return m_BasePanel;
	} // getBasePanel

	/*
	 * Create an initial state for the tooth segmentation tool
	 */
	public void setInitialState() {
		// Puts the controller into level-set segmentation mode with edit state "E", the same state
		// onClose restores through setDefaultEditState.
		m_Controller.setLevelSetSegmentationMode("E", true);		
		m_FinishButton.setEnabled(false);
		
		m_SessionIsOn = true;
	}
	
	public boolean sessionIsOn() {
		return m_SessionIsOn;
	}
	
	/** Listen to changes from the controller. */
	// Update presentation after model changes
	public void modelChangePerformed(ModelChangeEvent evt) {
		// Only STL_IMPLANT_MODEL_CHANGED is handled; its source is cast to PlanController to read
		// the list of segmented tooth labels.
		int evtID = evt.getID();

		if (evtID == ModelChangeEvent3D.STL_IMPLANT_MODEL_CHANGED) {
			m_DoneToothNumbers =  ((PlanController)evt.getSource()).getSegmentedToothModels();
			updateToothStates();
		}
	}
	
	/**
	 * Lets the caller supply the done list directly instead of waiting for a model-change event,
	 * then redraws the states from it.
	 */
	public void setSegmentedToothModels(Vector<String> doneToothNumbers) {
		m_DoneToothNumbers = doneToothNumbers;
		updateToothStates();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {

	}

	@Override
	public void onCancel() {

	}

	/**
	 * Always null, so both places that fire event 21 pass a null module key.
	 */
	public String getModuleKey() {
		return null;
	}

	/**
	 * Builds a standalone frame with a null controller and a null source button, and shows the
	 * dialog's content pane inside that frame.
	 */
	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ToothSegmentationControlPanel panel = new ToothSegmentationControlPanel(
				frame, null, null);

		// Add content to the window.
		frame.getContentPane().add(panel.getContentPane());

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}
	
	@Override
	public void setSelectedToothArea(int r) {

	}

	@Override
	public void setSelectedTooth(Tooth tooth, boolean selected) {
		// The state refresh runs before the Finish check, so the clicked tooth is drawn as
		// selected even when its number is not positive.
		m_SelectedTooth = tooth;
		updateToothStates();
		int num = tooth.getToothNumber();
		if (num > 0) {
			// The tooth number is converted with ToothMask using argument 1; convertToAda uses
			// argument 0 for the reverse direction when reading done labels.
			m_ToothName = ToothMask.convertPermanentToothLabel(String.valueOf(num), 1);
			m_FinishButton.setEnabled(true);
		}
		else {
			m_FinishButton.setEnabled(false);
		}
	}
	
	/**
	 * Order matters: every tooth is first reset to available, then the done labels are marked, and
	 * the selected tooth is set last so selection wins over done. Example: with "12" done and
	 * tooth 5 selected, only those two teeth leave the available state.
	 */
	private void updateToothStates() {
		for(Integer toothNumber : toothLocationMap.keySet()) {
			Tooth tooth = toothMap.get(toothNumber);
			tooth.setState(STATE_AVAILABLE);
		}
		// Labels whose conversion gives no positive number, or no toothMap entry, are skipped.
		for(String tooth : m_DoneToothNumbers) {
			int num = convertToAda(tooth);
			if (num > 0) {
				Tooth find = toothMap.get(num);
				if (find != null) {
					find.setState(STATE_DONE);
				}
			}
		}
		if (m_SelectedTooth != null) {
			m_SelectedTooth.setState(STATE_SELECTED);

		}
	}

	/**
	 * Converts a tooth label with ToothMask using argument 0 and parses the result as an integer;
	 * if parsing throws, -1 is returned, and callers treat that as no tooth.
	 */
	private int convertToAda(String tooth) {
		String num = ToothMask.convertPermanentToothLabel(tooth, 0);
		int num_ada = -1;
		try {
			num_ada = Integer.valueOf(num);
		}
		catch(Exception ex)
		{
		}
		return num_ada;
	}

	
	@Override
	public void repaintToothArea() {
		m_toothMapView.repaint();
	}
	
	// ------------------------------------------------------------------------------
	/*
	 * Tooth icon locations on the tooth map
	 */
	final static HashMap<Integer, Integer[]> toothLocationMap = new HashMap<>();
	static {
		// Each entry maps a tooth number to the x and y at which its icon is drawn on the map; the
		// mouse handler prints positions in this same put format.
		toothLocationMap.put(1, new Integer[] { 49, 98 } );
		toothLocationMap.put(2, new Integer[] { 52, 78 } );
		toothLocationMap.put(3, new Integer[] { 59, 60 } );
		toothLocationMap.put(4, new Integer[] { 65, 45 } );
		toothLocationMap.put(5, new Integer[] { 75, 32 } );
		toothLocationMap.put(6, new Integer[] { 87, 24 } );
		toothLocationMap.put(7, new Integer[] { 100, 19} );
		toothLocationMap.put(8, new Integer[] { 118, 16} );
		toothLocationMap.put(9, new Integer[] { 140, 14} );
		toothLocationMap.put(10, new Integer[] { 157, 18} );
		toothLocationMap.put(11, new Integer[] { 170, 24} );
		toothLocationMap.put(12, new Integer[] { 181, 34} );
		toothLocationMap.put(13, new Integer[] { 189, 45} );
		toothLocationMap.put(14, new Integer[] { 197, 60} );
		toothLocationMap.put(15, new Integer[] { 202, 81} );
		toothLocationMap.put(16, new Integer[] { 204, 99} );
		toothLocationMap.put(17, new Integer[] { 206, 120} );
		toothLocationMap.put(18, new Integer[] { 206, 140} );
		toothLocationMap.put(19, new Integer[] { 202, 160} );
		toothLocationMap.put(20, new Integer[] { 195, 174} );
		toothLocationMap.put(21, new Integer[] { 184, 188} );
		toothLocationMap.put(22, new Integer[] { 168, 195} );
		toothLocationMap.put(23, new Integer[] { 153, 201} );
		toothLocationMap.put(24, new Integer[] { 137, 204} );
		toothLocationMap.put(25, new Integer[] { 122, 203} );
		toothLocationMap.put(26, new Integer[] { 107, 200} );
		toothLocationMap.put(27, new Integer[] { 92, 196} );
		toothLocationMap.put(28, new Integer[] { 78, 185} );
		toothLocationMap.put(29, new Integer[] { 65, 174} );
		toothLocationMap.put(30, new Integer[] { 56, 159} );
		toothLocationMap.put(31, new Integer[] { 52, 140} );
		toothLocationMap.put(32, new Integer[] { 50, 120} );
		}
	
	/**
	 * Tooth map.
	 */
	class ToothMapView extends JPanel {

		/**
		 * Drawn at the view's top-left corner before the tooth icons; may be null when the map
		 * image failed to load.
		 */
		BufferedImage m_BackgroudImage;
		IToothSelector parent;
		/**
		 * Offset of the press point from the grabbed tooth's position, so a dragged icon keeps the
		 * same point under the pointer.
		 */
		int insideX = 0;
		int insideY = 0;
		/**
		 * Key of the tooth grabbed on the last press, or -1 when the press hit no tooth.
		 */
		int selectedTooth = 0;

		public ToothMapView(IToothSelector parent, BufferedImage img) {
			this.m_BackgroudImage = img;
			this.parent = parent;
			
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					System.out.println("mousePressed");
					int x = e.getX();
					int y = e.getY();
					System.out.println("x:"+x+ " y:"+y);
					// Selection runs first, then the same press is checked again for dragging.
					// Example: a press at (60, 100) that lands on tooth 1 at (49, 98) records an
					// offset of 11, 2.
					checkToothSelection(e.getX(), e.getY());

					if (m_SelectMode || m_dragTeethMode) {
						selectedTooth = -1;
						for(Integer toothNumber : toothLocationMap.keySet()) {
							Tooth tooth = toothMap.get(toothNumber);
							if (tooth.isClickedArea(x, y)) {
								insideX = x-tooth.getX();
								insideY = y-tooth.getY();
								selectedTooth = toothNumber;
								break;
							}
						}	
						// When the press hits no tooth, every tooth's current position is printed
						// as a put statement, so positions moved by dragging can be copied into
						// toothLocationMap.
						if (selectedTooth < 0) {
							// Dump the current tooth locations
							for(Integer toothNumber : toothLocationMap.keySet()) {
								Tooth tooth = toothMap.get(toothNumber);
								System.out.println("toothLocationMap.put("+tooth.getToothNumber()+", new Integer[]{"+tooth.getX()+", "+tooth.getY()+"} );");
							}
						}
					}
				}
				public void mouseReleased(MouseEvent e) {
				}
				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
				}
				public void mouseDragged(MouseEvent e) {
					// Dragging only moves a tooth in drag mode after a press that hit one.
					// Example: with offset 11, 2, dragging to (70, 110) moves the tooth to (59,
					// 108).
					if (m_dragTeethMode && selectedTooth >= 0) {
						int x = e.getX();
						int y = e.getY();
						
						Tooth tooth = toothMap.get(selectedTooth);
						if (tooth.isClickedArea(x, y)) {
							if (tooth != null && insideX != 0 && insideX != 0) {
								tooth.setX(x-insideX);
								tooth.setY(y-insideY);
								m_toothMapView.repaint();
							}
						}
					}
				}
			});
			// Built last, after the listeners are registered, so toothMap holds every tooth before
			// the first click or repaint.
			createToothMap();

		}

		/**
		 * Creates a Tooth only for positive keys whose entry has exactly two non-negative
		 * coordinates. It loads four per-number icon resources, white, black, black and lime, with
		 * 22 as the final argument.
		 */
		public void createToothMap() {
			for(Integer toothNumber : toothLocationMap.keySet()) {
				if (toothNumber > 0) {
					Integer[] data = toothLocationMap.get(toothNumber);
					if (data.length == 2 && data[0] >= 0 && data[1] >= 0) {
						Tooth tooth = new Tooth(parent, toothNumber, data[0], data[1]);
						tooth.loadIcons(ResImg.class.getResource("tooth_ada_white_"+toothNumber+".png"),
								ResImg.class.getResource("tooth_ada_black_"+toothNumber+".png"),
								ResImg.class.getResource("tooth_ada_black_"+toothNumber+".png"),								
								ResImg.class.getResource("tooth_ada_lime_"+toothNumber+".png"), 22);

						toothMap.put(toothNumber, tooth);
					}
				}
			}
		}
		
		/**
		 * Calls setSelectedTooth for every tooth whose clickable area contains the point, so where
		 * areas overlap, the last one visited in the map's iteration order stays selected.
		 */
		public void checkToothSelection(int x, int y) {
			if (!m_editExistingMode) {
				for(Integer toothNumber : toothLocationMap.keySet()) {
					Tooth tooth = toothMap.get(toothNumber);
					if (tooth.isClickedArea(x, y)) {
						setSelectedTooth(tooth, true);
					}
				}	
			}
		}
					
		/**
		 * super.paint draws into a copy of the graphics, which is disposed at the end, while the
		 * background and icons are drawn straight onto g.
		 */
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			
			super.paint(g2);
			g.drawImage(m_BackgroudImage, 0, 0, null);

			// Every tooth first gets its pseudo icon, then an overlay picked by state: the tooth
			// icon for available, the green icon for done, and the pseudo icon again for selected.
			for(Integer toothNumber : toothLocationMap.keySet()) {
				Tooth tooth = toothMap.get(toothNumber);
				g.drawImage(tooth.getPseudoIcon(), tooth.getX(), tooth.getY(), null);
				if (tooth.getState() == STATE_AVAILABLE) {
					g.drawImage(tooth.getToothIcon(), tooth.getX(), tooth.getY(), null);
				}
				else if (tooth.getState() == STATE_DONE) {
					g.drawImage(tooth.getGreenIcon(), tooth.getX(), tooth.getY(), null);
				}
				else if (tooth.getState() == STATE_SELECTED) {
					g.drawImage(tooth.getPseudoIcon(), tooth.getX(), tooth.getY(), null);
				}
			}	
			g2.dispose();
		} // paint
	} // class ToothMapView


	// ----------------------------------------------------------------------

	public static void main(String[] args) {
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			// Runs on the event dispatch thread, as Swing components must be created there.
			public void run() {
				createAndShowGUI();
			}
		});
	} // main
} // class ToothSegmentationControlPanel
