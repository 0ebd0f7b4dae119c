/*
 * Measures CT density (HU) values around the currently selected implant or segmented tooth, and
 * shows them in a ring view, two cross sections, an axial view and two graph panels. Model change
 * events from the controller set m_CurrentModel and the nerve map. setValues then builds
 * orientation frames from the model's first two control points, configures every panel and fills
 * the mean and deviation labels through calculateStatistics. The range sliders, colour choosers
 * and density-colour settings update the shared fields and push them to the panels, which read
 * them back through the getters. Previous and Next step through the keys that
 * updateBrowseButtonState collected, so that method must run before either button is used.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/**
 * Receives controller events through modelChangePerformed and colours from ColorChooserDlg through
 * setColor, since it is passed as the colour receiver.
 */
public class HUDlg extends RxDialog implements ModelChangeListener, IColorReceiver
{

	/**
	 * Millimetres per voxel; starts at 0.16 and is replaced by the image controller's value in
	 * setValues. Every mm-to-pixel conversion in this class divides by it.
	 */
	private double m_PixelSize;
	
	JSlider m_UpperSlider = new JSlider();
	JSlider m_LowerSlider = new JSlider();
	
	/**
	 * Implant or segmented tooth being measured, or null when the controller has neither selected;
	 * most methods dereference it without a check.
	 */
	protected OverlayModel m_CurrentModel;
	/**
	 * Shared by both cross panels, the ring panel and the cross graph panel, so rotating it in
	 * rotateSections turns all of them together.
	 */
	private CubeOrientation m_SliceOrientation;
	private CubeOrientation m_AxialOrientation;
	/**
	 * Holds the model's axis as seen in the rotated coordinates of m_SliceOrientation, recomputed
	 * at the end of setValues.
	 */
	private CubeOrientation m_ImplantOrientation;
	private Frame m_DialogOwner;
	private ActionController m_Controller;
	private ImageController m_ImageController;
	
	private HUSectionalPanel m_CrossPanelA;
	private HUSectionalPanel m_CrossPanelB;
	private HUAxialPanel m_AxialPanel;
	private HURingPanel m_RingPanel;
	private HUSectionalGraphPanel m_CrossGraphPanel;
	private HUAxialGraphPanel m_AxialGraphPanel;
	
	/**
	 * In-plane rotation frame of the cross sections; setValues resets it to the unit axes and
	 * rotateSections turns it about m_RotZ.
	 */
	private Vec3 m_RotX;				
	private Vec3 m_RotY;				
	private Vec3 m_RotZ;					

	/**
	 * Control points of the density colour ramp, paired index by index with m_PseudoColors.
	 */
	private Point2D m_PseudoPnts[] = new Point2D.Double[4];
	private Color m_PseudoColors[] = new Color[4];
	private JLabel m_MeanInValLabel;
	private JLabel m_StdInValLabel;
	private JLabel m_MeanOutValLabel;
	private JLabel m_StdOutValLabel;

	/**
	 * Fixed reference axis against which rotateSections measures the rotated frame's angles.
	 */
	private Vec3 m_RefX = new Vec3(1, 0, 0);
	
	protected NumberFormat m_TwoDigitFormat;

	/**
	 * Outer measuring band width in pixels; the constructor replaces this initial 3 with 3 mm /
	 * pixel size, e.g. 3 / 0.16 = 18.75 px.
	 */
	private double m_OuterThickness = 3;
	
	
	/**
	 * Inner band width in pixels, measured inward from the model surface; updateInnerSlider resets
	 * it to the full radius.
	 */
	private double m_InnerThickness = 1;

	/**
	 * Panel sizes in pixels from setValues: width is three diameters and height 1.5 lengths. With
	 * length 10 mm, diameter 4 mm and 0.16 mm pixels: height 93, width 75, radius 12.
	 */
	private int m_Width; 
	private int m_Height;
	private int m_Radius; 


	/**
	 * Defaults; the implant colour is overwritten with the model's colour on every implant or
	 * tooth event.
	 */
	private Color m_ImplantColor = new Color(0, 102, 255);
	private Color m_OutsideColor = new Color(204, 0, 204);
	private Color m_InsideColor = new Color(255, 153, 0);
	
	/**
	 * These radio buttons decide which of the three colours setColor replaces.
	 */
	private JRadioButton m_ImplantButton;
	private JRadioButton m_OutsideButton;
	private JRadioButton m_InsideButton;

	private JToggleButton m_ColorButton;
	private JToggleButton m_HistoButton;
	/**
	 * Toggle button outside this dialog that is deselected on close; it is set through setSource
	 * and onCancel needs it.
	 */
	private JToggleButton m_Source;
	private JButton m_PreviousButton;
	private JCheckBox m_PseudoMode;
	private ColorChooserDlg m_ColorDlg;
	
	private HUColorLevelsDlg m_ColorLevelDlg;
	
	private JLabel m_OuterLabel;
	private JLabel m_InnerLabel;
	private JSlider m_InnerSlider;
	private JSlider m_OuterSlider;
	/**
	 * Kept as fields so that updateInnerSlider and updateOuterSlider can detach them while setting
	 * slider values from code.
	 */
	private ChangeListener m_InnerSliderListener;
	private ChangeListener m_OuterSliderListener;
	/**
	 * Ids of implants and segmented teeth, in the key order of the controller's HashMap; Previous
	 * and Next step through this list.
	 */
	private Vector<Integer> m_ModelKeys;
	/**
	 * Nerve splines, keyed by id, from event 6 or setCurrentNerves; both nerve projection methods
	 * iterate its values.
	 */
	private HashMap<Integer, SplineModel> m_Nerves;
	
	public HUDlg(Frame dialogOwner, ImageController imgController, ActionController controller)
	{
		// Non-modal dialog; the listener is registered before the GUI exists, and each of the
		// three orientations is a separate object so each can be set independently.
		super(dialogOwner, ResImg3D.L_VERIFICATION, false, true);
		m_PixelSize = 0.16;
		m_OuterThickness = 3 / m_PixelSize;
		m_DialogOwner = dialogOwner;
		m_Controller =  controller;
		m_ImageController = imgController;
		m_Controller.addModelChangeListener(this);
		m_SliceOrientation = m_ImageController.getNewCubeOrientation(0, false);
		m_AxialOrientation = m_ImageController.getNewCubeOrientation(0, false);
		m_ImplantOrientation = m_ImageController.getNewCubeOrientation(0, false);
		
		// Must follow the orientation setup, because the panels receive these orientation objects
		// in their constructors.
		createGUI();
		
		// Default four-step colour ramp, replaced later by updatePseudoParameters from the colour
		// levels dialog.
		m_PseudoPnts[0] = new Point2D.Double(.25, 10.0);
		m_PseudoPnts[1] = new Point2D.Double(.56, 10.0);
		m_PseudoPnts[2] = new Point2D.Double(.69, 10.0);
		m_PseudoPnts[3] = new Point2D.Double(.90, 10.0);
		m_PseudoColors[0] = Color.BLACK;
		m_PseudoColors[1] = Color.RED;
		m_PseudoColors[2] = Color.ORANGE;
		m_PseudoColors[3] = Color.YELLOW;
		
		
		// Symbols from the default locale, so the decimal separator in the labels follows the
		// system locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		m_TwoDigitFormat = new DecimalFormat("0.00", symbols);
		
		setLocationRelativeTo(dialogOwner);
	}
	

	/**
	 * Upper row: ring, two cross sections, cross graph. Lower row: measurements and options, axial
	 * panel, axial graph. Both rows have a fixed width of 860 px.
	 */
	private void createGUI()
	{
		
		getContentPane().add(PanelFactory.createFillerY());
		
		JPanel contentPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		
		JPanel container = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		JPanel aboveContainer = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		aboveContainer.setMinimumSize(new Dimension(860,300));
		aboveContainer.setPreferredSize(new Dimension(860,300));
		aboveContainer.setMaximumSize(new Dimension(860,300));
		aboveContainer.setSize(new Dimension(860,300));
		
		
		// The two cross panels share all inputs except the boolean flag, and are told apart by
		// their green and red borders.
		m_CrossPanelA = new HUSectionalPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, false, this);
		m_CrossPanelA.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.green, Color.green));
		
		m_CrossPanelB = new HUSectionalPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, true, this);
		m_CrossPanelB.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
		
		m_AxialPanel = new HUAxialPanel(m_ImageController, m_AxialOrientation, m_ImplantOrientation, this);
		m_AxialPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_AxialPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_AxialPanel.setMinimumSize(new Dimension(250,250));
		m_AxialPanel.setPreferredSize(new Dimension(250,250));
		m_AxialPanel.setMaximumSize(new Dimension(250,250));
		m_AxialPanel.setSize(new Dimension(250,250));
		m_AxialPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.blue, Color.blue));
		
		m_RingPanel = new HURingPanel(m_ImageController, m_SliceOrientation, this);
		m_RingPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.cyan, Color.cyan));
        
		m_CrossGraphPanel = new HUSectionalGraphPanel(m_ImageController, m_SliceOrientation, m_ImplantOrientation, this);
		m_CrossGraphPanel.setMinimumSize(new Dimension(270,300)); 
		m_CrossGraphPanel.setPreferredSize(new Dimension(270,300)); 
		m_CrossGraphPanel.setMaximumSize(new Dimension(270,300)); 
		m_CrossGraphPanel.setSize(new Dimension(270,300)); 
		
		
		
		m_AxialGraphPanel = new HUAxialGraphPanel(m_ImageController, m_AxialOrientation, this);
		m_AxialGraphPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_AxialGraphPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_AxialGraphPanel.setMinimumSize(new Dimension(270,250)); 
		m_AxialGraphPanel.setPreferredSize(new Dimension(270,250)); 
		m_AxialGraphPanel.setMaximumSize(new Dimension(270,250)); 
		m_AxialGraphPanel.setSize(new Dimension(270,250)); 
		
		
		aboveContainer.add(m_RingPanel);
		aboveContainer.add(Box.createHorizontalStrut(5));
		aboveContainer.add(m_CrossPanelA);
		aboveContainer.add(Box.createHorizontalStrut(5));
		aboveContainer.add(m_CrossPanelB);
		aboveContainer.add(Box.createHorizontalStrut(5));
		aboveContainer.add(m_CrossGraphPanel);
		container.add(aboveContainer);
		container.add(Box.createVerticalStrut(5));
		
		
		JPanel belowContainer = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		belowContainer.setMinimumSize(new Dimension(860,250));
		belowContainer.setPreferredSize(new Dimension(860,250));
		belowContainer.setMaximumSize(new Dimension(860,250));
		belowContainer.setSize(new Dimension(860,250));
		
		
		JPanel measurementsPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		// Three by three grid: a header row with an empty corner cell, then one row each for the
		// inside and outside values.
		measurementsPanel.setLayout(new GridLayout(3,3));
		measurementsPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MEASUREMENTS));
		
		JLabel meanValueLabel = new JLabel(ResImg3D.L_MEAN_VALUE);
		JLabel stdDeviationLabel = new JLabel(ResImg3D.L_STANDARD_DEVIATION);
		// Placeholder text until calculateStatistics writes real values.
		m_MeanInValLabel = new JLabel("317.50");
		m_StdInValLabel = new JLabel("913.45");
		m_MeanOutValLabel = new JLabel("317.50");
		m_StdOutValLabel = new JLabel("913.45");
		JLabel insideLabel = new JLabel(ResImg3D.L_INSIDE);
		JLabel outsideLabel = new JLabel(ResImg3D.L_OUTSIDE);
		
		measurementsPanel.add(new JLabel(""));
		measurementsPanel.add(meanValueLabel);
		measurementsPanel.add(stdDeviationLabel);
		measurementsPanel.add(insideLabel);
		measurementsPanel.add(m_MeanInValLabel);
		measurementsPanel.add(m_StdInValLabel);
		measurementsPanel.add(outsideLabel);
		measurementsPanel.add(m_MeanOutValLabel);
		measurementsPanel.add(m_StdOutValLabel);
		
		JPanel optionsPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		optionsPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OPTIONS));
		
		m_PseudoMode = new JCheckBox(ResImg3D.L_DENSITY_COLORS);
		// Forwards the checkbox state to all six panels, so every view switches colour mode
		// together.
		m_PseudoMode.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				boolean pseudo = m_PseudoMode.isSelected();
				
				m_AxialPanel.setPseudoMode(pseudo);
				m_CrossPanelA.setPseudoMode(pseudo);
				m_CrossPanelB.setPseudoMode(pseudo);
				m_RingPanel.setPseudoMode(pseudo);
				m_CrossGraphPanel.setPseudoMode(pseudo);
				m_AxialGraphPanel.setPseudoMode(pseudo);
			}
		});
		

		//setup histogram button
		ImageIcon icon = ResImg.loadIcon("i_measure_histogram.png");
		ImageIcon iconS = ResImg.loadIcon("i_measure_histogram_s.png");

		m_HistoButton = new JToggleButton();
		m_HistoButton.setIcon(icon);
		m_HistoButton.setSelectedIcon(iconS);
		m_HistoButton.setPressedIcon(iconS);
		m_HistoButton.setRolloverIcon(iconS);
		m_HistoButton.setRolloverSelectedIcon(iconS);
		Image img = icon.getImage();
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		m_HistoButton.setMinimumSize(new Dimension(width, height));
		m_HistoButton.setPreferredSize(new Dimension(width, height));
		m_HistoButton.setMaximumSize(new Dimension(width, height));
		m_HistoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_HistoButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_HistoButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		// Lazily creates the colour levels dialog on the first click. It switches density colours
		// on first, which fires the checkbox listener, so the panels show the ramp while its
		// levels are edited.
		m_HistoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				@SuppressWarnings("unused")
				JToggleButton source = (JToggleButton)e.getSource();
				if (m_ColorLevelDlg == null)
					m_ColorLevelDlg = new HUColorLevelsDlg(m_DialogOwner, m_ImageController, HUDlg.this, m_HistoButton);
				
				if (!m_PseudoMode.isSelected())
				{
					m_PseudoMode.setSelected(true);
				}
				m_ColorLevelDlg.setVisible(true);
			}
		});		
		
		
		JPanel pseudoColors = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		pseudoColors.add(m_PseudoMode);
		pseudoColors.add(Box.createHorizontalGlue());
		pseudoColors.add(m_HistoButton);
		
		JPanel rangeOptions = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		JPanel outsideRangePanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		JPanel insideRangePanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		
		// Slider units are tenths of a millimetre: 10 to 70 covers 1.0 to 7.0 mm, with 30 as the
		// default 3 mm.
		m_OuterSlider = new JSlider(JSlider.HORIZONTAL, 10, 70, 30);
		m_OuterSlider.setAlignmentX(JSlider.LEFT_ALIGNMENT);
		m_OuterSliderListener = new javax.swing.event.ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Example: slider value 25 gives 2.5 mm, which at 0.16 mm pixels is 15.625 px of
				// outer band.
				double value = 0.1*m_OuterSlider.getValue();
				m_OuterThickness = value / m_PixelSize;
				m_OuterLabel.setText(m_TwoDigitFormat.format(value) + "  mm");
				// Recomputes both passes of the statistics, so it needs m_CurrentModel set; the
				// axial graph is repainted only here because only the outer band feeds it.
				calculateStatistics();
				m_AxialGraphPanel.repaint();
				m_CrossGraphPanel.repaint();
			}
		};
		m_OuterSlider.addChangeListener(m_OuterSliderListener);
		m_OuterLabel = new JLabel("3,00 mm");
		outsideRangePanel.add(new JLabel(ResImg3D.L_MEASURE_RANGE_OUTSIDE));
		outsideRangePanel.add(m_OuterSlider);
		outsideRangePanel.add(m_OuterLabel);

		// Initial range only; updateInnerSlider replaces the maximum with the model radius in
		// tenths of a millimetre.
		m_InnerSlider = new JSlider(JSlider.HORIZONTAL, 5, 101, 50);
		m_InnerSlider.setAlignmentX(JSlider.LEFT_ALIGNMENT);
		m_InnerSliderListener = new javax.swing.event.ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				double value = 0.1*m_InnerSlider.getValue();
				m_InnerThickness = value / m_PixelSize;
				m_InnerLabel.setText(m_TwoDigitFormat.format(value) + "  mm");
				calculateStatistics();
				m_CrossGraphPanel.repaint();
			}
		};
		m_InnerSlider.addChangeListener(m_InnerSliderListener);
		m_InnerLabel = new JLabel();
		insideRangePanel.add(new JLabel(ResImg3D.L_MEASURE_RANGE_INSIDE));
		insideRangePanel.add(m_InnerSlider);
		insideRangePanel.add(m_InnerLabel);
		
		rangeOptions.add(outsideRangePanel);
		rangeOptions.add(insideRangePanel);
		
		
		JPanel colorsPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		m_ImplantButton = new JRadioButton(ResImg.L_IMPLANT);
		m_ImplantButton.setSelected(true);
		m_OutsideButton = new JRadioButton(ResImg3D.L_OUTSIDE);
		m_InsideButton = new JRadioButton(ResImg3D.L_INSIDE);
		colorsPanel.add(m_ImplantButton);
		colorsPanel.add(m_InsideButton);
		colorsPanel.add(m_OutsideButton);
		
		// Makes the three choices exclusive, so setColor always finds at most one of them
		// selected.
		ButtonGroup colorGroup = new ButtonGroup();
		colorGroup.add(m_ImplantButton);
		colorGroup.add(m_InsideButton);
		colorGroup.add(m_OutsideButton);
		
		//setup color button
		icon = ResImg.loadIcon("i_choose_color.png");
		iconS = ResImg.loadIcon("i_choose_color_s.png");

		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(icon);
		m_ColorButton.setSelectedIcon(iconS);
		m_ColorButton.setPressedIcon(iconS);
		m_ColorButton.setRolloverIcon(iconS);
		m_ColorButton.setRolloverSelectedIcon(iconS);
		img = icon.getImage();
		width = img.getWidth(null);
		height = img.getHeight(null);
		m_ColorButton.setMinimumSize(new Dimension(width, height));
		m_ColorButton.setPreferredSize(new Dimension(width, height));
		m_ColorButton.setMaximumSize(new Dimension(width, height));
		m_ColorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		// Passes this dialog as the colour receiver, so a picked colour comes back through
		// setColor.
		m_ColorButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				@SuppressWarnings("unused")
				JToggleButton source = (JToggleButton)e.getSource();
				if (m_ColorDlg == null)
					m_ColorDlg = new ColorChooserDlg(m_DialogOwner, HUDlg.this, m_ColorButton);
				
				m_ColorDlg.setVisible(true);
			}
		});		
		colorsPanel.add(Box.createHorizontalGlue());
		colorsPanel.add(m_ColorButton);
	
		optionsPanel.add(rangeOptions);
		optionsPanel.add(Box.createVerticalGlue());
		optionsPanel.add(pseudoColors);
		optionsPanel.add(Box.createVerticalGlue());
		optionsPanel.add(colorsPanel);
		
		
		JPanel infoPanel = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
		infoPanel.add(measurementsPanel);
		infoPanel.add(Box.createVerticalStrut(10));
		infoPanel.add(optionsPanel);
		
		belowContainer.add(infoPanel);
		belowContainer.add(Box.createHorizontalStrut(5));
		belowContainer.add(m_AxialPanel);
		
		belowContainer.add(Box.createHorizontalStrut(5));
		belowContainer.add(m_AxialGraphPanel);
		
		container.add(belowContainer);
		
		
		contentPanel.add(container);
		add(contentPanel);
		

		// Previous steps one model back; the OK button is relabelled Next and does the same
		// forward through onOK.
		m_PreviousButton = new JButton(ResImg3D.L_PREVIOUS);
		m_PreviousButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				activateImplant(-1);
			}
		});
		
		// Inserted at index 2 of the OK/Cancel panel's children.
		addOkCancelPanel().add(m_PreviousButton, 2);
		
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		m_ButtonOK.setText(ResImg3D.L_NEXT); 
		pack();
	}
	

	/**
	 * Resets the inner band to the full radius, so the inner ring spans from the axis to the
	 * surface. Example: diameter 4.1 mm gives radius 2.05 mm and sliderMax (int)(20.5 + 0.5) = 21,
	 * i.e. 2.1 mm.
	 */
	private void updateInnerSlider()
	{
		double radius_mm = 0.5*m_CurrentModel.getDisplayDiameter_mm();
		m_InnerThickness = radius_mm / m_PixelSize ;
		int sliderMax = (int)(radius_mm * 10+0.5);
		
		// The listener is detached so that changing the range and value does not run
		// calculateStatistics mid-update; setValues computes the statistics itself afterwards.
		m_InnerSlider.removeChangeListener(m_InnerSliderListener);
		m_InnerSlider.setMinimum(5);
		m_InnerSlider.setMaximum(sliderMax);
		m_InnerSlider.setValue(sliderMax);
		m_InnerLabel.setText(m_TwoDigitFormat.format(radius_mm)+"  mm");
		m_InnerSlider.addChangeListener(m_InnerSliderListener);
	}

	/**
	 * Only called when the pixel size changed; it puts the outer band back to 3 mm in the new
	 * pixel units without firing the listener.
	 */
	private void updateOuterSlider()
	{
		m_OuterThickness = 3/ m_PixelSize;
		
		m_OuterSlider.removeChangeListener(m_OuterSliderListener);
		m_OuterSlider.setValue(30);
		m_OuterLabel.setText("3,00  mm");
		m_OuterSlider.addChangeListener(m_OuterSliderListener);
	}

	/**
	 * Event 6 only refreshes the nerve map. The other listed ids reselect the measured model,
	 * preferring an implant over a segmented tooth, and close the dialog when neither exists.
	 */
	public void modelChangePerformed(ModelChangeEvent e)
	{
		int id = e.getID();
		switch (id)
		{
			case 6:
			{
				m_Nerves = ((PlanController) e.getSource()).getNerves();
				if (isVisible())
					setValues();
			}
			break;
			case 2:
			case 4:
			case 1:
			case 10:
			{
				PlanController controller = (PlanController)e.getSource();
				ImplantModel implant = controller.getCurrentImplantModel();
				SurfaceOverlayModel tooth = controller.getCurrentSurfaceOverlayModel();
				if (implant != null && implant.isImplant())
				{
					m_CurrentModel = implant;
					m_ImplantColor = m_CurrentModel.getColor();
					// setColor routes by the selected radio button, so the model's colour reaches
					// the views only while the implant choice is selected.
					setColor(m_ImplantColor);
					// Runs after m_CurrentModel is assigned, so the Previous/Next state is
					// computed against the new model.
					updateBrowseButtonState(controller.getOverlayModels());
					
					if (isVisible())
						setValues();
				}
				else if (tooth != null && tooth.isSegmentedTooth())
				{
					m_CurrentModel = tooth;
					m_ImplantColor = m_CurrentModel.getColor();
					setColor(m_ImplantColor);
					updateBrowseButtonState(controller.getOverlayModels());
					
					if (isVisible())
						setValues();
				}
				else
				{
					m_CurrentModel = null;
					if (isVisible())
					{
						// Closes the dialog, which deselects m_Source, while there is no
						// measurable model.
						onCancel();
					}
				}
			}
		}
	}
	
	public void setCurrentModel(OverlayModel model)
	{
		m_CurrentModel = model;
	}
	
	public void setCurrentNerves(HashMap<Integer, SplineModel> nerves)
	{
		m_Nerves = nerves;
	}
	
	/**
	 * Moves diff steps through m_ModelKeys and asks the controller to activate that overlay.
	 * Example: keys [3, 7, 9] with current 7 and diff -1 activate 3. A step past either end is
	 * ignored, and a current id missing from the list (index -1) with diff 1 activates the first
	 * key.
	 */
	private void activateImplant(int diff)
	{
		int currentModelKey = m_CurrentModel.getId();
		int currentIdx = m_ModelKeys.indexOf(currentModelKey);
		int newIdx = currentIdx + diff;
		if (newIdx > -1 && newIdx < m_ModelKeys.size())
		{
			int modelKey = m_ModelKeys.get(newIdx);
			m_Controller.activateOverlay(modelKey);
		}
	}
	
	/**
	 * Rebuilds the browse list from every implant or segmented tooth in models. Previous is
	 * enabled only when the current model has an index above 0, and Next only when it is before
	 * the last entry. With an empty list, or the current id not found (-1), Previous is disabled;
	 * Next is disabled for the empty list.
	 */
	public void updateBrowseButtonState(HashMap<Integer, OverlayModel> models)
	{
		m_ModelKeys = new Vector<Integer>();
		Set<Integer> keys = models.keySet();
		for (Integer key : keys)
		{
			OverlayModel model = models.get(key);
			if (model.isImplant() || model.isSegmentedTooth())
				m_ModelKeys.add(key);
		}			
		
		if (m_CurrentModel != null)
		{
			int currentModelKey = m_CurrentModel.getId();
			int currentIdx = m_ModelKeys.indexOf(currentModelKey);
			if (currentIdx > 0)
			{
				m_PreviousButton.setEnabled(true);
			}
			else
			{
				m_PreviousButton.setEnabled(false);
			}
			if (currentIdx < m_ModelKeys.size()-1)
			{
				m_ButtonOK.setEnabled(true);
			}
			else
			{
				m_ButtonOK.setEnabled(false);
			}			
		}
	}
	
	/**
	 * Implant colour is pushed to the four panels that draw the model. The inside and outside
	 * colours are only stored, and the graph panels that read them through the getters are
	 * repainted.
	 */
	public void setColor(Color color)
	{
		if (m_ImplantButton.isSelected())
		{
			m_ImplantColor = color;
			m_CrossPanelA.setImplantColor(m_ImplantColor);
			m_CrossPanelB.setImplantColor(m_ImplantColor);
			m_AxialPanel.setImplantColor(m_ImplantColor);
			m_CrossGraphPanel.setImplantColor(m_ImplantColor);
		}
		else if (m_InsideButton.isSelected())
		{
			m_InsideColor = color;
			m_CrossGraphPanel.repaint();
		}
		else if (m_OutsideButton.isSelected())
		{
			m_OutsideColor = color;
			m_AxialGraphPanel.repaint();
			m_CrossGraphPanel.repaint();
		}
			
	}
	
	/**
	 * Model length converted to pixels.
	 */
	public double getImplantHeight()
	{
		return m_CurrentModel.getlength_mm() / m_PixelSize;
	}
	
	/**
	 * Model display diameter converted to pixels.
	 */
	public double getImplantDiameter()
	{
		return m_CurrentModel.getDisplayDiameter_mm() / m_PixelSize;
	}
	
	public Color getImplantColor()
	{
		return m_ImplantColor;
	}
	
	public Color getInsideColor()
	{
		return m_InsideColor;
	}
	
	public Color getOutsideColor()
	{
		return m_OutsideColor;
	}
	
	/**
	 * Pixel values, kept in step with the sliders by their listeners and the update methods.
	 */
	public double getOuterThickness()
	{
		return m_OuterThickness;
	}

	public double getInnerThickness()
	{
		return m_InnerThickness;
	}
	
	/**
	 * Returns the stored array itself, so changes made by a caller are visible here.
	 */
	public Point2D[] getPseudoPoints()
	{
		return m_PseudoPnts;
	}
	
	public Color[] getPseudoColors()
	{
		return m_PseudoColors;
	}
	
	/**
	 * Stores the ramp and forwards it to all six panels; setValues re-sends the current ramp with
	 * advanced set to false.
	 */
	public void updatePseudoParameters(Point2D[] pseudo, Color[] colors, boolean advanced)
	{
		m_PseudoPnts = pseudo;
		m_PseudoColors = colors;
		m_AxialPanel.setPseudoParameters(pseudo, colors, advanced);
		m_CrossPanelA.setPseudoParameters(pseudo, colors, advanced);
		m_CrossPanelB.setPseudoParameters(pseudo, colors, advanced);
		m_RingPanel.setPseudoParameters(pseudo, colors, advanced);
		m_CrossGraphPanel.setPseudoParameters(pseudo, colors, advanced);
		m_AxialGraphPanel.setPseudoParameters(pseudo, colors, advanced);
	}

	/**
	 * Returns false and changes nothing without a model. Otherwise it derives sizes in pixels,
	 * computes the frames, runs the statistics and configures every panel.
	 */
	public boolean setValues()
	{
		if (m_CurrentModel != null)
		{
			boolean updateSlider = false;
			// The outer slider is reset only on a pixel size change, while the inner slider is
			// reset on every call because it follows the model radius.
			if (m_PixelSize != m_ImageController.getPixelSizeMM())
				updateSlider = true;
			
			m_PixelSize = m_ImageController.getPixelSizeMM();
			 
			m_Height = (int)(1.5*m_CurrentModel.getlength_mm()/m_PixelSize);
			m_Width = (int)(3*m_CurrentModel.getDisplayDiameter_mm()/m_PixelSize);
			m_Radius = (int)(m_CurrentModel.getDisplayDiameter_mm()/(2*m_PixelSize));

			updateInnerSlider();
			if (updateSlider)
				updateOuterSlider();

			LinkedList<Point3d> ctrlPnts = m_CurrentModel.getCtrlPoints();
			// The first two control points define the model axis. inverse orders them so the
			// orientation line always runs from the point with lower z to the one with higher z.
			Point3d top = ctrlPnts.get(0);
			Point3d bottom = ctrlPnts.get(1);
			
			boolean inverse = false;
			
			if (top.z > bottom.z)
			{
				inverse = true;
			}

	        Vector3d normVectors[] = null; 
	        
	        if (inverse)
	        {
	        	normVectors = RxMathTools3D.getOrientationFromLine(bottom, top, false);
	        }
	        else
	        {
	        	normVectors = RxMathTools3D.getOrientationFromLine(top, bottom, false);
	        }
	        
	        // Indices 0 to 2 are taken as the frame axes and index 3 as its centre.
	        Vector3d projX = normVectors[0];
	        Vector3d projY = normVectors[1];
	        Vector3d projZ = normVectors[2];
	        Vector3d center = normVectors[3];

	        
	        // The ring is built with the X axis negated, while the slice and axial orientations
	        // get the frame unchanged.
	        Vector3d minusX = new Vector3d(projX);
	        minusX.scale(-1);
			createRing(new Vec3(minusX), new Vec3(projY), new Vec3(projZ), new Vec3(center));
	        m_SliceOrientation.setOrientation(projX, projY, projZ, center, true);
	        m_AxialOrientation.setOrientation(projX, projY, projZ, center, true);
	        	        
	        // Statistics use the unrotated model frame, before the slice orientation is reused
	        // below.
	        calculateStatistics(new Vec3(projX), new Vec3(projY), new Vec3(projZ), new Vec3(center));
	        
	        boolean realistic = (m_CurrentModel.isRealistic() && !(m_CurrentModel.dataIsMissing()));
	        
	        // Control points are re-expressed in the slice orientation's coordinates, and the same
	        // lower-to-higher ordering gives the model's frame in that space.
	        LinkedList<Point3d> rotPnts = m_CurrentModel.getRotatedCtrlPoints(m_SliceOrientation);
	        Point3d topRot = rotPnts.get(0);
	        Point3d bottomRot = rotPnts.get(1);
	        
	        
	        if (inverse)
	        {
	        	normVectors = RxMathTools3D.getOrientationFromLine(bottomRot, topRot, false);
	        }
	        else
	        {
	        	normVectors = RxMathTools3D.getOrientationFromLine(topRot, bottomRot, false);
	        }
	        
	        projX = normVectors[0];
	        projY = normVectors[1];
	        projZ = normVectors[2];
	        center = normVectors[3];
	        
	        m_ImplantOrientation.setOrientation(projX, projY, projZ, center, true);
	        
	        m_RotX = new Vec3(1, 0, 0);
	        m_RotY = new Vec3(0, 1, 0);
	        m_RotZ = new Vec3(0, 0, 1);
	        
			updatePseudoParameters(m_PseudoPnts, m_PseudoColors, false);
			
	        m_AxialPanel.setupPanel(m_Radius, m_Height, m_Width, m_Width, realistic);
			m_AxialPanel.updateCross(m_RotX, m_RotY, m_RotZ);
			
			m_CrossPanelA.setupPanel(m_Width, m_Height, realistic); 
			// The initial slice sits one eighth of the panel height in, matching the eighth-height
			// offset createRing applies to its start point; with height 93 this is slice 11.
			m_CrossPanelA.setAxialSlice((int)(0.125*m_Height));
			
			
			m_CrossPanelB.setupPanel(m_Width, m_Height, realistic); 
			m_CrossPanelB.setAxialSlice((int)(0.125*m_Height));
			
			m_RingPanel.setAxialSlice((int)(0.125*m_Height));
			// The cross graph is wider than the sections by one radius plus 10 px.
			m_CrossGraphPanel.setupPanel(m_Width+m_Radius+10, m_Height, realistic);
			m_CrossGraphPanel.setAxialSlice((int)(0.125*m_Height));
			m_AxialGraphPanel.setupPanel(m_Height);
			return true;
		}
		return false;
	}


	
	/**
	 * Samples one point per pixel of circumference on a circle of the model radius around the
	 * axis, and passes each point with its frame to the ring panel. Example: radius 12.5 px gives
	 * a circumference of 78.54, so 79 samples 0.0795 rad apart. Returns the sample count.
	 */
	private int createRing(Vec3 projX, Vec3 projY, Vec3 projZ, Vec3 center)
	{

		double pixelSize_mm = m_PixelSize;
		
		double radius_px = m_CurrentModel.getDisplayDiameter_mm() / (2*pixelSize_mm);
		int height_px = (int)(1.5*m_CurrentModel.getlength_mm() / pixelSize_mm);
		
		ArrayList<Vec3[]> slicerParams = new ArrayList<Vec3[]>();
		
		Vec3 rotX = new Vec3(projX);
		Vec3 rotY = new Vec3(projY);
		Vec3 rotZ = new Vec3(projZ);
		Vec3 start = new Vec3(center);
		
		double circ = 2*Math.PI*radius_px;
		int dL = (int)(circ+0.5);
		double angle = 2*Math.PI / dL;
		
		// Shifts the circle centre back along the axis by one eighth of the 1.5-length height.
		start = start.add(projZ.scale(-0.125*height_px));
		
		for (int i_angle=0; i_angle<dL; i_angle++)
		{
			// The frame is advanced before the sample is taken, so the first entry is already one
			// step past the starting X axis.
			rotX = rotZ.transform(rotX, angle);
			rotY = rotZ.transform(rotY, angle);
			rotZ = rotZ.transform(rotZ, angle);
			
			Vec3 slicingDir = start.add(rotX.scale(radius_px));

			// Each entry holds the point on the circle, the current radial direction and the
			// current axis, in that order.
			Vec3[] config = new Vec3[3];
			config[0] = new Vec3(slicingDir);
			config[1] = new Vec3(rotX);
			config[2] = new Vec3(rotZ);
			slicerParams.add(config);
		}

		m_RingPanel.setupPanel(slicerParams, height_px);
		return slicerParams.size();
}	
	
	/**
	 * Overload used by the slider listeners: rebuilds an orthonormal frame from the first two
	 * control points, ordered from lower to higher z as in setValues, with projZ pointing from
	 * top to bottom and the origin at top. The dummy
	 * vector is slice with components rotated (y,z,x), which is never parallel to slice unless all
	 * components are equal, so the cross product is non-zero in other cases.
	 */
	private void calculateStatistics()
	{

		LinkedList<Point3d> ctrlPnts = m_CurrentModel.getCtrlPoints();
		Point3d top = ctrlPnts.get(0);
		Point3d bottom = ctrlPnts.get(1);
		// Swaps the points so the frame starts at the lower-z point and the axis points toward the
		// higher one.
		if (top.z > bottom.z)
		{
			top = ctrlPnts.get(1);
			bottom = ctrlPnts.get(0);
		}

		Vec3 center = new Vec3(top.x, top.y, top.z);
		Vec3 imp = new Vec3(bottom.x-top.x, bottom.y-top.y, bottom.z-top.z);
		// If both control points coincide, the length is zero and the division yields infinite or
		// NaN components.
		Vec3 slice = imp.scale(1.0/imp.len());
		Vec3 dummy = new Vec3(slice.y, slice.z, slice.x);
        Vec3 projX = Vec3.crossProduct(dummy.scale(1.0/dummy.len()), slice);
        Vec3 projY = Vec3.crossProduct(slice, projX);
        Vec3 projZ = slice;
        
        calculateStatistics(projX, projY, projZ, center);
	}

	
	/**
	 * Two passes per band over the model length: the first sums HU along radial lines to get the
	 * mean and per-depth profiles, and the second sums deviations from that mean for the standard
	 * deviation. The inner band runs from radiusI to the surface, the outer band from the surface
	 * to radiusII.
	 */
	private void calculateStatistics(Vec3 projX, Vec3 projY, Vec3 projZ, Vec3 center)
	{
		try
		{
			Vec3 profX = new Vec3(projX);
			Vec3 profY = new Vec3(projY);
			Vec3 profZ = new Vec3(projZ);
			
			Vec3 c = new Vec3(center);
	
			
			double radius, radiusI, radiusII;
			// Example with 0.16 mm pixels, diameter 4 mm, length 10 mm and default thicknesses:
			// radius 12.5, radiusI 0, radiusII 31.25, height_px 62.
			radius = 0.5*m_CurrentModel.getDisplayDiameter_mm()/m_PixelSize;
			radiusI = radius-m_InnerThickness;
			radiusII = radius+m_OuterThickness;
			
			int height_px = (int)(m_CurrentModel.getlength_mm()/m_PixelSize);
			
			//innenring
			int circI_px = (int)(2*Math.PI*radius+0.5);
			
			double step = 2*Math.PI/circI_px;
			
			// Sample counts along one radial line: NI for the inner band and NII for a line from
			// the axis. In the example both are 14.
			int NI = (int)(radius-radiusI+0.5) + 1;
			int NII = (int)(radius+0.5) + 1;
			
			double avg, total = 0.0;
			
			double profVals[] = new double[height_px];
			double HU=0;
			int nSamples = 0;
			// The last inner-thickness pixels of the length are treated as the tip and measured
			// from the axis outward; in the example amountI is 50, so depths 50 to 61 use full
			// radial lines.
			int amountI = height_px - (int)m_InnerThickness;
			for (int i=0; i<circI_px; i++)
			{
				profX = profZ.transform(profX, step);
				profY = profZ.transform(profY, step);
				profZ = profZ.transform(profZ, step);
				
				for (int pI=0; pI<amountI; pI++)
				{
					Vec3 newCenter = center.add(projZ.scale(pI));
					
					double hu = m_ImageController.getHUSumOfDisk(newCenter, profX, radiusI, radius);
					
					HU += hu;
					
					// Accumulates per-depth sums over all angles, later divided into a mean
					// profile along the axis.
					profVals[pI] += hu;
					
					nSamples+=NI;
				}
				
				for (int pII=amountI; pII<height_px; pII++)
				{
					Vec3 newCenter = center.add(projZ.scale(pII));
					
					double hu = m_ImageController.getHUSumOfDisk(newCenter, profX, 0, radius);
					
					HU += hu;

					profVals[pII] += hu;
					
					nSamples+=NII;
				}
				
				
				total += HU;
				
				HU=0;
			}
			//cMean
			avg = total / ((double)nSamples); 
			avg -= 1000.0; // CT offset
			
			m_MeanInValLabel.setText(m_TwoDigitFormat.format(avg));
			
			for (int pI=0; pI<profVals.length; pI++)
			{
				double val = profVals[pI];
				// Divides each depth's sum by its samples per line times the number of angles,
				// giving a per-depth mean on the same scale.
				if (pI < amountI)
				{
					profVals[pI] = val / (NI*circI_px) - 1000.0;
				}
				else
				{
					profVals[pI] = val / (NII*circI_px) - 1000.0;
				}
			}
			
			
			
			
			
			total = 0.0;
			
			nSamples = 0;

			HU=0;
			double hu = 0;

			Vec3 stdX, stdY, stdZ;

			c = new Vec3(center);

			stdX = new Vec3(projX);
			stdY = new Vec3(projY);
			stdZ = new Vec3(projZ);
			// The second pass repeats the same geometry, passing the mean so the disk calls return
			// deviation sums.
			for (int i=0; i<circI_px; i++)
			{

				stdX = stdZ.transform(stdX, step);
				stdY = stdZ.transform(stdY, step);
				stdZ = stdZ.transform(stdZ, step);
				
				for (int pI=0; pI<amountI; pI++)
				{
					Vec3 newCenter = center.add(projZ.scale(pI));
					
					hu = m_ImageController.getHUStdSumOfDisk(newCenter, stdX, radiusI, radius, avg);
					
					HU += hu;
					
					nSamples+=NI;
				}

				total += HU;
				HU=0;
				
				for (int pII=amountI; pII<height_px; pII++)
				{
					Vec3 newCenter = center.add(projZ.scale(pII));
					
					hu = m_ImageController.getHUStdSumOfDisk(newCenter, stdX, 0, radius, avg);
					
					HU += hu;
					
					nSamples+=NII;
				}
				
				hu = 0;		
				total += HU;
				
				HU=0;
			}
			
			// Divides by the count minus one, as in the sample standard deviation.
			double std = Math.sqrt(total/(nSamples-1));
			m_StdInValLabel.setText(m_TwoDigitFormat.format(std));
			
			
			
			//aussenring
			circI_px = (int)(2*Math.PI*radiusII+0.5);
			
			step = 2*Math.PI/circI_px;
			
			// In the example NI = (int)(18.75 + 0.5) + 1 = 20 and NII = (int)(31.75) + 1 = 32.
			NI = (int)(radiusII-radius+0.5) + 1;
			NII = (int)(radiusII+0.5) + 1;
			
			total = 0.0;
			// The outer profile extends NI depths beyond the model end, where a full disk from the
			// axis to radiusII caps the tip; in the example its length is 82.
			double outerProfVals[] = new double[height_px+NI];
			double miniVals[] = new double[circI_px];
			nSamples = 0;
			HU=0;
			hu = 0;

			profX = new Vec3(projX);
			profY = new Vec3(projY);
			profZ = new Vec3(projZ);
			
			for (int i=0; i<circI_px; i++)
			{
				profX = profZ.transform(profX, step);
				profY = profZ.transform(profY, step);
				profZ = profZ.transform(profZ, step);
				
				for (int pI=0; pI<height_px; pI++)
				{
					Vec3 newCenter = center.add(projZ.scale(pI));
					
					hu = m_ImageController.getHUSumOfDisk(newCenter, profX, radius, radiusII);
					
					HU += hu;
					
					outerProfVals[pI] += hu;
					
					nSamples+=NI;
				}
				
				// Depths past the model end are sampled from the axis out to radiusII.
				for (int pII=height_px; pII<height_px+NI; pII++)
				{
					Vec3 newCenter = center.add(projZ.scale(pII));
					
					hu = m_ImageController.getHUSumOfDisk(newCenter, profX, 0, radiusII);
					
					HU += hu;
					
					outerProfVals[pII] += hu;
					
					nSamples+=NII;
				}

				// Per-angle mean over this angle's samples, feeding the axial graph's profile
				// around the circumference.
				miniVals[i] = HU / ((double)(height_px*NI + NII*NI)) - 1000.0;
				total += HU;
				
				HU=0;
			}
		
			double avgOut = total / ((double)nSamples);
			avgOut -= 1000.0; // CT offset
			
			m_MeanOutValLabel.setText(m_TwoDigitFormat.format(avgOut));
			
			// Same normalisation as the inner profile, with the band counts before the model end
			// and the full-disk counts after it.
			for (int pI=0; pI<outerProfVals.length; pI++)
			{
				double val = outerProfVals[pI];
				if (pI < height_px)
				{
					outerProfVals[pI] = val / (NI*circI_px) - 1000.0;
				}
				else
				{
					outerProfVals[pI] = val / (NII*circI_px) - 1000.0;
				}
			}			
			


			total = 0.0;
			
			nSamples = 0;

			HU=0;

			stdX = new Vec3(projX);
			stdY = new Vec3(projY);
			stdZ = new Vec3(projZ);
			
			
			for (int i=0; i<circI_px; i++)
			{
			
				stdX = stdZ.transform(stdX, step);
				stdY = stdZ.transform(stdY, step);
				stdZ = stdZ.transform(stdZ, step);
				
				for (int pI=0; pI<height_px; pI++)
				{
					Vec3 newCenter = center.add(projZ.scale(pI));

					hu = m_ImageController.getHUStdSumOfDisk(newCenter, stdX, radius, radiusII, avgOut);
					
					HU += hu;
					
					
					nSamples+=NI;
				}
				
				total += HU;
				HU=0;
				
				for (int pII=height_px; pII<height_px+NI; pII++)
				{
					Vec3 newCenter = center.add(projZ.scale(pII));
					
					hu = m_ImageController.getHUStdSumOfDisk(newCenter, stdX, 0, radiusII, avgOut);
					
					HU += hu;
					
					
					nSamples+=NII;
				}

				hu = 0;
				total += HU;
				HU = 0;
			}
			
			std = Math.sqrt(total/(nSamples-1));
			
			m_StdOutValLabel.setText(m_TwoDigitFormat.format(std));
			
			// Both profiles and both means go to the cross graph, and the per-angle values go to
			// the axial graph.
			m_CrossGraphPanel.setHUValues(profVals, outerProfVals, avg, avgOut);
			m_AxialGraphPanel.setHUValues(miniVals);
		}
		catch (IndexOutOfBoundsException e)
		{
			m_CrossGraphPanel.errorState();
			m_AxialGraphPanel.errorState();
		}

	}

	/**
	 * Turns the in-plane frame, the slice orientation and the model orientation by the same angle
	 * about their Z axes, rebuilds the cross sections, then converts the frame's angles to the
	 * ring panel's marker fractions.
	 */
	public void rotateSections(double angle)
	{

			m_RotX = m_RotZ.transform(m_RotX, angle);
			m_RotY = m_RotZ.transform(m_RotY, angle);
			m_RotZ = m_RotZ.transform(m_RotZ, angle);
			
			m_SliceOrientation.rotate(CubeOrientation.DIR_Z, angle, true);
			m_ImplantOrientation.rotate(CubeOrientation.DIR_Z, angle, true);
			
	        m_AxialPanel.updateCross(m_RotX, m_RotY, m_RotZ);
	        
			// Same formula as m_Height in setValues.
			int height_px = (int)(1.5*m_CurrentModel.getlength_mm()/m_PixelSize);
	        
			boolean realistic = (m_CurrentModel.isRealistic() && !(m_CurrentModel.dataIsMissing()));
			
	        m_CrossPanelA.setupPanel(m_Width, height_px, realistic);
	        m_CrossPanelB.setupPanel(m_Width, height_px, realistic);
	        
	        
	        double angleP = Math.PI;

	        double rotX, rotY;

	    	double angleX = m_RotX.angle(m_RefX);
	    	double angleY = m_RotY.angle(m_RefX);
	    	


	        // The comparisons against a right angle pick the quadrant. Angles on the far side of
	        // m_RefX are mirrored as 2π minus the angle, so the values cover a full turn.
	        if (angleX <= 0.5*Math.PI)
	        {
	        	if (angleY <= 0.5*Math.PI)
	        	{
	        		rotX = 2*Math.PI - angleX;
	        		rotY = angleY;
	        	}
	        	else
	        	{
	        		rotX = angleX;
	        		rotY = angleY;
	        	}
	        }
	        else
	        {
	        	if (angleY < 0.5*Math.PI)
	        	{
	        		rotX = 2*Math.PI - angleX;
	        		rotY = 2*Math.PI-angleY;
	        	}
	        	else
	        	{
	        		rotX = angleX;
	        		rotY = 2*Math.PI-angleY;
	        	}
	        }
	        
            // Example: angleX = π/3 and angleY = π/6 give rotX = 5π/3 and rotY = π/6. That makes
            // cavRotMin 0.833, nucRotMin 4/3 - 1 = 0.333, cavRotMax 0.083 and nucRotMax 0.583;
            // each nuc value is the cav value shifted half a turn and wrapped back by 1.
            double nucRotMin = (rotX+angleP) / (2*Math.PI);
            double cavRotMin = (rotX) / (2*Math.PI);
            if (nucRotMin > 1)
            	nucRotMin -= 1;
            
            double nucRotMax = (rotY+angleP) / (2*Math.PI);
            double cavRotMax = (rotY) / (2*Math.PI);
            if (nucRotMax > 1)
            	nucRotMax -= 1;
            
            
            m_RingPanel.updateCross(cavRotMin, nucRotMin, cavRotMax, nucRotMax);

	}
	
	/**
	 * Updates the four panels that show a slice along the axis; the axial panels are left
	 * unchanged.
	 */
	public void setAxialSlice(int slice)
	{
		m_CrossPanelA.setAxialSlice(slice);
		m_CrossPanelB.setAxialSlice(slice);
		m_RingPanel.setAxialSlice(slice);
		m_CrossGraphPanel.setAxialSlice(slice);
	}

	
	/**
	 * Returns null without a model; otherwise it returns the model's projection in the slice
	 * orientation, tinted with the current implant colour.
	 */
	public Implant2D getImplantProjection(Vec3 axialOrientation, Vec3 crossOrientation, Vec3 ringOrientation, int nucRotation, int cavRotation)
	{
		Implant2D result = null;
		if (m_CurrentModel != null)
		{
			result = m_CurrentModel.get2DHURealisticProjection(axialOrientation, crossOrientation, ringOrientation, nucRotation, cavRotation, null, m_SliceOrientation);
			result.setColor(m_ImplantColor);
		}
		return result;
	}


	/**
	 * One cross-section projection per nerve that has control points; nerves without points are
	 * skipped, and m_Nerves must have been set.
	 */
	public Vector getNerveSProjection(Vec3 axialOrientation, Vec3 crossOrientation, Vec3 ringOrientation, Vec3 center, Vec3 sliceDir, int nucRotation, int cavRotation)
	{
		Vector result = new Vector();
		
		Collection<SplineModel> nerves = m_Nerves.values();
		for (SplineModel model : nerves)
		{
			if (model.getCtrlPointCnt() > 0)
			{
				result.add(model.getCrossSection2DProjection(axialOrientation, crossOrientation, ringOrientation, center, sliceDir, nucRotation, cavRotation));
			}
		}
		
		return result;
		
	}


	/**
	 * Plane projection counterpart of getNerveSProjection with the same skipping rule.
	 */
	public Vector getNerveAProjection(Vec3 axialOrientation, Vec3 crossOrientation, Vec3 ringOrientation, Vec3 center, int width_px, int height_px, int sliceResolution)
	{
		Vector result = new Vector();
		
		Collection<SplineModel> nerves = m_Nerves.values();
		for (SplineModel model : nerves)
		{
			if (model.getCtrlPointCnt() > 0)
			{
				result.add(model.getPlane2DProjection(axialOrientation, crossOrientation, ringOrientation, center, width_px, height_px, sliceResolution));
			}
		}
		
		return result;
	}

	/**
	 * Must be called before the dialog is closed, because onCancel deselects this button.
	 */
	public void setSource(JToggleButton source)
	{
		m_Source = source;
	}
	
	/**
	 * Acts as the Next button.
	 */
	protected void onOK()
	{
		activateImplant(1);
	}
	
	protected int getHelpCode()
	{
		return 0;
	}
	
	/**
	 * Deselects the opening toggle button, then disposes the dialog; this path also runs when a
	 * model event leaves nothing to measure.
	 */
	protected void onCancel()
	{
		m_Source.setSelected(false);
		dispose();
	}
}
